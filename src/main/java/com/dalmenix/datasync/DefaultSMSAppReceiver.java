/*
 * On KitKat or later, stores each SMS from a received broadcast as an unread incoming Mms with its
 * sender's contact name, then rebroadcasts the same extras inside this package.
 */
package com.dalmenix.datasync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class DefaultSMSAppReceiver extends BroadcastReceiver {

	/**
	 * Created on the first save and reused for later PDUs.
	 */
	private MMSWriter m_writer = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ( DefaultSMSAppSet.isEnableDefaultSMSApp() ) {
		
			SmsMessage smsRec;
			Bundle bundle = intent.getExtras();
			
			if ( bundle != null ) {

				try {
					// If "pdus" is absent, reading its length throws; the outer catch logs it and
					// the rebroadcast below still runs.
					Object[] pdus = (Object[]) bundle.get("pdus");
					
					for ( int i = 0; i < pdus.length; i++ ) {
						smsRec = SmsMessage.createFromPdu((byte[])pdus[i]);
						
						Mms msgRec = new Mms();
						
						msgRec.dateMsecs = smsRec.getTimestampMillis();
						msgRec.fSend = false;
						msgRec.number = smsRec.getOriginatingAddress();
						msgRec.person = MMSReader.queryContactByNumber(context
								,msgRec.number);
						msgRec.content = smsRec.getMessageBody();
						msgRec.readed = 0; // mark it as unread for default sms app
						
						// A failed save is logged and the loop goes on with the next PDU.
						try {
							if ( m_writer == null ) {
								m_writer = new MMSWriter(context);
							}
							m_writer.save2db(msgRec);
						} catch ( Exception e ) {
							Log.i(getClass().getName(), "", e);
						}
						
					}
				} catch ( Exception e ) {
					Log.i(getClass().getName(), "", e);
				}
	
				// The action is the package name with "SMS_RECEIVED" appended directly, e.g.
				// "com.dalmenix.datasyncSMS_RECEIVED".
				Intent intentBCast = new Intent( getClass().getPackage()
						.getName()+"SMS_RECEIVED");
				intentBCast.setPackage(context.getPackageName());
				intentBCast.putExtras(bundle);
				
				context.sendBroadcast(intentBCast);
			}
		}

	}

}
