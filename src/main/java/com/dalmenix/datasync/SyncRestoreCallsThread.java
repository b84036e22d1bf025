/*
 * Restores call-log entries from the sync socket. process dispatches each "$batch:" to
 * handleBatchCommand and stops on "$bye:". handleBatchCommand reads "$call:" lines until "$end:"
 * and inserts every call not already logged, then acknowledges with "$batch:".
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.shcandroid.base64.Base64Decoder;

public class SyncRestoreCallsThread extends AbsSyncThread {
	
	public SyncRestoreCallsThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}

	private void handleBatchCommand() throws LocalException, RemoteException, SocketDataTransferException{
		while(true){
			String cmdLine = readFeedback(new String[]{"$end:", "$call:"});
			if(cmdLine.startsWith("$end:")){
				break;
			}
			// The fields are the date in seconds, a type word, a base64 number and the duration in
			// seconds. If the payload splits into no fields at all, the date defaults to the
			// current time.
			String[] info = cmdLine.substring("$call:".length()).split(",");
			long dateSecs = System.currentTimeMillis()/1000;
			if(info.length > 0){
				dateSecs = Long.parseLong(info[0]);
			}
			int callType = 0;
			if(info.length > 1){
				if("incoming".equals(info[1])){
					callType = CallLog.Calls.INCOMING_TYPE;
				}else if("outgoing".equals(info[1])){
					callType = CallLog.Calls.OUTGOING_TYPE;
				}else if("rejected".equals(info[1])){
					callType = CallLog.Calls.REJECTED_TYPE;
				}else if("missed".equals(info[1])){
					callType = CallLog.Calls.MISSED_TYPE;
				}
			}
			// A missing type, or a word other than incoming, outgoing, rejected or missed, aborts
			// the whole session with LocalException.
			if(0 == callType){
				throw new LocalException("invalid call type");
			}
			String number = "";
			if(info.length > 2){
				number = Base64Decoder.decode(info[2], "utf-8").trim();
			}
			int duration = 0;
			if(info.length > 3){
				duration = Integer.parseInt(info[3]);
			}
			Cursor cs = null;
			try{
				// DATE is stored in milliseconds, so integer division compares whole seconds. For
				// example, a saved 1500000123 ms gives 1500000 and matches dateSecs 1500000 when
				// number and type also match.
				cs = m_context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{"_id"}
					, String.format("%s/1000=%d and %s=? and %s=%d", CallLog.Calls.DATE, dateSecs,
							CallLog.Calls.NUMBER, CallLog.Calls.TYPE, callType)
					, new String[]{number}, null);
				if(!cs.moveToFirst()){
					ContentValues vals = new ContentValues();
					// Seconds are converted back to milliseconds, so the duplicate query above
					// finds this row on a later restore.
					vals.put(CallLog.Calls.DATE, dateSecs * 1000);
					vals.put(CallLog.Calls.TYPE, callType);
					vals.put(CallLog.Calls.NUMBER, number);
					vals.put(CallLog.Calls.DURATION, duration);
					m_context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, vals);
				}
			}finally{
				if(cs != null) cs.close();
			}
		}//while
		sendCommand("$batch:", "", true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		while(true){
			String cmdLine = readCommand();
			if(cmdLine.startsWith("$batch:")){
				this.handleBatchCommand();
			}else if(cmdLine.startsWith("$bye:")){
				break;
			}else{
				throw new LocalException("invalid command "+cmdLine);
			}
		}
	}

}
