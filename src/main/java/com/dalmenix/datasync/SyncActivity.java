/*
 * Screen shown while a sync service runs: it shows the device's Wi-Fi address, starts SyncService
 * when it is created, stops the service from a button, and closes itself when a finish broadcast
 * arrives. Whoever ends the sync calls notify_finish, which broadcasts an intent carrying an error
 * text. The receiver registered in onCreate shows that text if it is not empty and then finishes
 * the activity.
 */
package com.dalmenix.datasync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.shcandroid.ui.MessageBox;

public class SyncActivity extends Activity {
	private static final String NOTIFICATION_FINISH = 
		SyncActivity.class.getName() + ".NOTIFICATION_FINISH";
	private TextView m_lbWifiInfo;

	/**
	 * Uses a plain broadcast with this class's action name; an error of null or "" means success.
	 */
	public static void notify_finish(Context context, String error) {
		Intent intent = new Intent(NOTIFICATION_FINISH);
		intent.putExtra("error", error);
		context.sendBroadcast(intent);
	}

	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String error = intent.getStringExtra("error");
			if ( !(null == error || "".equals(error)) ) {
				MessageBox.exception(SyncActivity.this, getString(R.string.app_name),
						String.format(getString(R.string.tips_error_occur_s), error));
			}
			SyncActivity.this.finish();
		}
	};
	
	private String getWifiInfo() {
		WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getIpAddress holds the first octet in its lowest byte and returns 0 when there is no
		// address.
		int ip = wifiInfo.getIpAddress();
		if(ip != 0) {
	    	ip = ((ip    & 0xff)<<24) | (((ip >> 8) & 0xff)<<16) | (((ip >> 16) & 0xff)<<8) | (((ip >> 24) & 0xff));
	    	return String.format(getString(R.string.lb_sync_wifi_info_s),
	    			String.format("%d.%d.%d.%d",
		    		(ip>>24 & 0xff),
		            (ip>>16 & 0xff),
		            (ip>>8  & 0xff),
		            (ip>>0  & 0xff)));
	    } else {
	    	return getString(R.string.lb_sync_no_wifi_info);
	    }	
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sync);
		
		m_lbWifiInfo = (TextView)this.findViewById(R.id.lbWifiInfo);
		m_lbWifiInfo.setText(getWifiInfo());
		
		// The receiver is registered before the service starts, so it is already listening when
		// the sync sends its finish broadcast.
		registerReceiver(m_receiver, new IntentFilter(NOTIFICATION_FINISH));
		startService(new Intent(SyncActivity.this, SyncService.class));
		this.findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopService(new Intent(SyncActivity.this, SyncService.class));
			}
		});
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the receiver stays registered through stop and
		// restart until the activity is destroyed.
		unregisterReceiver(m_receiver);
		super.onDestroy();
	}
}
