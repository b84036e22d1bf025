/*
 * Service with no work whose onBind returns null, refusing every bind.
 */
package com.dalmenix.datasync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DefualtSMSAppHeadlessSmsSendService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
