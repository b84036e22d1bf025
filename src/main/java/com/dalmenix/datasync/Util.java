/*
 * Static helpers for device identity, the external storage directory and file-name handling, used
 * by the sync threads and the media store code.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.os.Build;

import com.shcandroid.io.PathHelper;

public final class Util {
	public static String getDeviceModel() {
		String deviceModel = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		if ("".equals(deviceModel))
			deviceModel = "Android Device";
		return deviceModel;
	}
	
	public static String PseudoID() {
		// Builds "35" followed by 13 digits, each the length of one build property modulo 10, so
		// the result is always 15 characters. Example: a BOARD of "msm8960" contributes 7.
		String devIDShort = "35" +
		        (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) +
		        (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) +
		        (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) +
		        (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) +
		        (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) +
		        (Build.TAGS.length()%10) + (Build.TYPE.length()%10) +
		        (Build.USER.length()%10) ;
		return devIDShort;
	}
	
	public static String getSDCardDir(Context ctx) throws AbsSyncThread.LocalException {
		String dir = PathHelper.getFirstExternDir(true);
		// Missing external storage surfaces as a LocalException carrying the localized tip.
		if (dir == null) 
			throw new AbsSyncThread.LocalException(ctx.getString(R.string.tips_no_external_sdcard));
		return dir;
	}
	
	public static String getFileNameWithoutExt(String name, String defval) {
		try {
			if (name == null || name.length() == 0)
				name = defval;
			else {
				int p1 = name.lastIndexOf('/');
				int p2 = name.lastIndexOf('.');
				// A dot before the last slash belongs to a folder, so the name runs to the end:
				// "a.b/clip" gives "clip", and "/x/clip.mp4" gives "clip".
				if (p2 < 0 || p2 < p1)
					p2 = name.length();
				name = name.substring(p1 + 1, p2);
			}
		}
		catch (IndexOutOfBoundsException e) {}
		
		return name;
	}
	
	public static String getFileNameExt(String name, String defval) {
		if (name != null && name.length() != 0) {
			// The extension keeps its dot: "clip.mp4" gives ".mp4"; a name with no dot returns
			// defval.
			int p1 = name.lastIndexOf('.');
			if (p1 >= 0)
				defval = name.substring(p1);
		}
		
		return defval;
	}

	public static String formatFileName(String name) {
		// Removes characters not allowed in file names, then trims: "a:b?.mp4 " becomes "ab.mp4".
		return (name == null ? "" :
			name.replaceAll("[\\\\/:*?\"<>|]", "")).trim();
	}
}
