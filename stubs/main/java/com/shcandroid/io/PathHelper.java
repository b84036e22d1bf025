// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.io;

import android.os.Environment;

import java.io.File;

public class PathHelper {
	public static String getFirstExternDir(boolean writable) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null) return null;
		if (writable && !dir.canWrite()) return null;
		String path = dir.getAbsolutePath();
		return path.endsWith("/") ? path : path + "/";
	}
}
