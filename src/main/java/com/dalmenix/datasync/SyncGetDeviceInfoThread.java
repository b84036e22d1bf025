/*
 * Performs a one-shot handshake with no command loop: gathers the app version code, device model
 * and manufacturer, a device identifier, OS release, the first three characters of the SIM
 * operator code and the locale country, sends them as one "$hello:" line of semicolon-separated
 * key=value pairs, then waits for "$bye:".
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class SyncGetDeviceInfoThread extends AbsSyncThread {

	public SyncGetDeviceInfoThread(Context context, int port, Runnable notifyIfEnd) {
		super(context, port, notifyIfEnd);
	}

	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		
		PackageManager pm = m_context.getPackageManager();
		PackageInfo pi;
		// Stays 0 if the package lookup fails.
		int verCode = 0;
		// get application_version_no, eg: 1
		try {
			pi = pm.getPackageInfo(m_context.getPackageName(), 0);
			verCode = pi.versionCode; 
		} catch (PackageManager.NameNotFoundException e1) {
		}
		
		String imei = this.getIMEI();
		String mmc = this.getMMC();
		String country = getCountry();
		// The same identifier fills both imei and uid.
		String deviceDesc = String.format("version=%d;model=%s;manufacturer=%s;imei=%s;uid=%s;sdk=%s;mmc=%s;country=%s"
				, verCode, Build.MODEL, Build.MANUFACTURER, imei, imei, Build.VERSION.RELEASE, mmc, country);
		
		// remove line breaks and colons from the description
		deviceDesc = deviceDesc.replaceAll("[\\r\\n:]", "");
		sendCommand("$hello:", deviceDesc, true);
		
		readFeedback("$bye:");
	}
	
	private String getIMEI() {
		String imei;
		TelephonyManager tm = (TelephonyManager) this.m_context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, or when getDeviceId gives null, Util.PseudoID supplies the
		// identifier.
		if (tm == null) 
			imei = Util.PseudoID();
        else {
        	imei = tm.getDeviceId();
    		if (imei == null) {
    			// fall back to a pseudo id
    			imei = Util.PseudoID(); 
    		}
        }
		return imei;
	}
	
	private String getMMC() {
		String mmc;
		TelephonyManager tm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) 
			mmc = ""; 
        else {
        	String simOp = tm.getSimOperator();
        	// An operator code "46001" gives "460"; shorter strings give an empty value.
        	if (simOp.length() >= 3) {
        		mmc = simOp.substring(0,3);
        	} else {
        		mmc = "";
        	}
        }
		return mmc;
	}
	
	private String getCountry() {
		Locale locale = m_context.getResources().getConfiguration().locale;
		// A null locale yields an empty country.
		return locale != null ? locale.getCountry() : ""; 
	}
}
