/*
 * Sets up the home screen: it shows the installed version and wires buttons that start syncing,
 * open the project web page and exit the app after confirmation. The lifecycle hooks do nothing.
 */
package com.dalmenix.datasync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.shcandroid.ui.MessageBox;
import com.shcandroid.ui.ViewItem;

public class ViewHome extends ViewItem {
	@Override
	protected void onCreate() {
		setContentView(R.layout.view_home);
		
		// If the package lookup fails, the label shows only this prefix.
		String versionDis = "Version: ";
		try {
			PackageManager pm = m_context.getPackageManager(); 
			if (pm != null) {  
			    PackageInfo packageInfo = pm.getPackageInfo(m_context.getPackageName(), 0);  
			    if (packageInfo != null) { 
			        versionDis += packageInfo.versionName;
			    } 
			}
		}
		catch (PackageManager.NameNotFoundException nnfe) {}		
		((TextView)findViewById(R.id.lbVersion)).setText(versionDis);		
						
				
		findViewById(R.id.btnSync).setOnClickListener(
				new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Starts SyncActivity from the hosting context.
	            	Intent itn = new Intent(m_context, SyncActivity.class);
	            	m_context.startActivity(itn);
	            }
	        });		
		
		findViewById(R.id.btnHomepage).setOnClickListener(
				new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Opens the web page in whatever app handles ACTION_VIEW for the URL.
	            	m_context.startActivity(
	            			new Intent(Intent.ACTION_VIEW, 
	            					Uri.parse("http://www.homepage.example")));
	            }
	        });		
				
		findViewById(R.id.btnExit).setOnClickListener(
				new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Exit asks for confirmation first. The listener passed here finishes the
	            	// hosting context, which must therefore be an Activity.
	            	MessageBox.question(m_context, 
	            			getString(R.string.app_name),
	            			String.format(getString(R.string.confirm_exit_app), 
	            					getString(R.string.app_name)), 
	            			new DialogInterface.OnClickListener() {         			

	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            			((Activity)m_context).finish();
	            		}
	            	});
	            }
	        });
	}
	
	@Override
	protected void onDestory() {
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onStop() {
	}

}
