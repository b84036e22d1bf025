// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class ViewItem {
	protected Context m_context;
	private final Map<String, Object> m_attributes = new HashMap<String, Object>();
	private View m_view;

	protected abstract void onCreate();
	protected abstract void onStart();
	protected abstract void onStop();
	protected abstract void onDestory();

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void setContentView(int layoutId) {
		FrameLayout root = (FrameLayout)getView();
		root.removeAllViews();
		LayoutInflater.from(m_context).inflate(layoutId, root, true);
	}

	protected View findViewById(int id) {
		return getView().findViewById(id);
	}

	protected String getString(int resId) {
		return m_context.getString(resId);
	}

	public Map<String, Object> attributes() {
		return m_attributes;
	}

	View getView() {
		if (m_view == null) m_view = new FrameLayout(m_context);
		return m_view;
	}
}
