// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavbarCtrl {
	private final Activity m_activity;
	private final ViewGroup m_container;
	private final List<ViewItem> m_items = new ArrayList<ViewItem>();

	public NavbarCtrl(Activity activity, ViewGroup container) {
		m_activity = activity;
		m_container = container;
	}

	public void pushItem(ViewItem item, Map<String, Object> attributes) {
		item.m_context = m_activity;
		if (attributes != null) item.attributes().putAll(attributes);
		ViewItem prev = topItem();
		if (prev != null) {
			prev.onStop();
			prev.getView().setVisibility(View.GONE);
			m_container.removeView(prev.getView());
		}
		m_items.add(item);
		item.onCreate();
		m_container.addView(item.getView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		item.onStart();
	}

	public void popItem() {
		ViewItem top = topItem();
		if (top == null) return;
		m_items.remove(m_items.size() - 1);
		top.onStop();
		top.onDestory();
		m_container.removeView(top.getView());
		ViewItem prev = topItem();
		if (prev != null) {
			prev.getView().setVisibility(View.VISIBLE);
			m_container.addView(prev.getView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			prev.onStart();
		}
	}

	public int size() {
		return m_items.size();
	}

	public ViewItem topItem() {
		return m_items.isEmpty() ? null : m_items.get(m_items.size() - 1);
	}

	public void sendActivityResult(int requestCode, int resultCode, Intent data) {
		ViewItem top = topItem();
		if (top != null) top.onActivityResult(requestCode, resultCode, data);
	}

	public void destory() {
		ViewItem top = topItem();
		if (top != null) top.onStop();
		while (!m_items.isEmpty()) {
			ViewItem item = m_items.remove(m_items.size() - 1);
			item.onDestory();
			m_container.removeView(item.getView());
		}
	}
}
