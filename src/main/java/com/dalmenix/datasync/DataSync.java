/*
 * Hosts a navigation controller over the contentView container, starting with a ViewHome item, and
 * routes activity results and back presses to it. A back press with more than one item runs the
 * top item's "onKeyBack" hook or pops it; at the root it asks before finishing. The options menu
 * adds an About entry showing the app name and version.
 */
package com.dalmenix.datasync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.shcandroid.ui.MessageBox;
import com.shcandroid.ui.NavbarCtrl;

public class DataSync extends Activity  {
	
	private NavbarCtrl m_nav;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Created before anything else uses m_nav; onKeyDown and onActivityResult assume it is
        // set.
        m_nav = new NavbarCtrl(this, (ViewGroup)findViewById(R.id.contentView));
        m_nav.pushItem(new ViewHome(), null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	m_nav.sendActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onDestroy() {
		if (m_nav != null) {
			m_nav.destory();
		}
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean ret = false;
    	
    	// Repeated back events from a held key (repeat count above 0) fall to the else branch and
    	// reach the default handling.
    	if ( keyCode == KeyEvent.KEYCODE_BACK 
    			&& event.getRepeatCount() == 0 ) {
    		
    		if ( m_nav.size() > 1 ) {
	    		// A top item can replace the default pop by storing a Runnable under "onKeyBack"
	    		// in its attributes.
	    		if ( m_nav.topItem().attributes().containsKey("onKeyBack") ) {
	    			((Runnable)m_nav.topItem().attributes().get("onKeyBack")).run();
	    		} else {
	    			m_nav.popItem();
	    		}
    		} else {
    			MessageBox.question(this, 
    					getString(R.string.app_name),
    					String.format(getString(R.string.confirm_exit_app)
    							, getString(R.string.app_name)),
    					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
    		}
    		
    	} else { 
    		ret = super.onKeyDown(keyCode,event);
    	}
    	
    	return ret;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, "About");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		PackageInfo pinfo=null;
		PackageManager pm;
		
		switch( item.getItemId() ) {
			// Id 1 is the About entry added in onCreateOptionsMenu.
			case 1:
				pm = getPackageManager();
				
				try {
					pinfo = pm.getPackageInfo(getPackageName(), 0);
				} catch ( PackageManager.NameNotFoundException e ) {	
				}

				// If the package lookup failed the text ends in a bare "v"; with versionName "2.1"
				// it reads "<app name> v2.1".
				String verInfo = String.format("%s v%s"
						, getString(R.string.app_name)
						, ( pinfo == null ? "" : pinfo.versionName )
						);
				
				MessageBox.alert( this,getString(R.string.app_name) 
						,verInfo );
				break;
		}
			
		return super.onOptionsItemSelected(item);
	}
    
}
