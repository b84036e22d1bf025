// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageBox {
	public static void question(Context context, String title, String msg, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, onYes)
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	public static void alert(Context context, String title, String msg) {
		show(context, title, msg);
	}

	public static void exception(Context context, String title, String msg) {
		show(context, title, msg);
	}

	private static void show(Context context, String title, String msg) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
