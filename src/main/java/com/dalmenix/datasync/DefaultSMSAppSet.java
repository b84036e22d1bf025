/*
 * Static helpers for the default SMS app role: read the current holder by reflection, ask the
 * system to switch it, and remember the first holder so it can be restored.
 * revertChangeFirstSMSApp does nothing until getFirstSMSApp has captured a non-empty name.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class DefaultSMSAppSet {
	
	/**
	 * Null or empty means not captured yet; getFirstSMSApp refetches in that case.
	 */
	private static String firstSMSApp;

	public static String getPKGName() {
		return DefaultSMSAppSet.class.getPackage().getName();
	}
	
	public static boolean isEnableDefaultSMSApp() {
		// KitKat is the API level from which Android has a default SMS app role.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static String getCurrent(Context ctx) {
		String pkgName;
		try {
			// Any failure here, such as the class or method being absent, is logged and gives an
			// empty string.
			Method mGetDefaultSmsPackage = 
					Class.forName("android.provider.Telephony$Sms")
					.getMethod("getDefaultSmsPackage", Context.class);
			pkgName = (String)mGetDefaultSmsPackage.invoke(null, ctx);
		} catch (Exception e) {
			pkgName = "";
			Log.e(DefaultSMSAppSet.class.getName(), "", e);
		}
		
		return pkgName;
	}

	public static void changeDefaultSMSApp(Context ctx, String pkg) {
		try {
			Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			// Required when ctx is not an activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("package", pkg);
			ctx.startActivity(intent);
		} catch (Exception e) {
			Log.e(DefaultSMSAppSet.class.getName(), "", e);
		}
	}
	
	public static void changeDefaultSMSApp(Context ctx) {
		changeDefaultSMSApp(ctx, getPKGName());
	}
	
	public static String getFirstSMSApp(Context ctx) {
		// Filled only while unset, so later calls keep the first holder even after the default
		// changes.
		if (firstSMSApp == null || "".equals(firstSMSApp)) {
			firstSMSApp = getCurrent(ctx);
		}

		return firstSMSApp;
	}
	
	public static void revertChangeFirstSMSApp(Context ctx) {
		if ( isEnableDefaultSMSApp()
				&& (firstSMSApp != null && "".equals(firstSMSApp) == false)
				&& firstSMSApp.equals(getCurrent(ctx)) == false ) {
			try {
				changeDefaultSMSApp(ctx, firstSMSApp);
			} catch (Exception e) {
				Log.e(DefaultSMSAppSet.class.getName(), "", e);
			}
		}
	}

}
