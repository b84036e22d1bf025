/*
 * Restores SMS and MMS records sent over a socket, line by line, into the device message store.
 * process() first makes this app the default SMS app when that is enabled and needed, because
 * Android only lets the default SMS app write to the SMS provider. It then serves "$batch:" groups
 * until "$bye:". Each "$sms:" line in a batch goes to saveOneSms, which pulls any attachments
 * through receiveAtta into temporary files, saves the record through m_mmswriter, and then deletes
 * those files. The default SMS app change is reverted in a finally block, so it happens however
 * the session ends.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.shcandroid.base64.Base64Decoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class SyncRestoreMMSThread extends AbsSyncThread {
	/**
	 * Scratch buffer shared by every attachment; it only grows. For example, blocks of 4096 then
	 * 1024 bytes both use the 4096-byte array, and only the first blockSize bytes are written.
	 */
	private byte [] m_buf;
	private MMSWriter m_mmswriter;
	
	/**
	 * The header line is "$atta:<mime>,<name>", and a missing name becomes "Unknown". The payload
	 * goes to a file in the app's private files directory named by a random UUID, so attachments
	 * never overwrite each other.
	 */
	private Mms.Attachment receiveAtta() throws SocketDataTransferException, RemoteException, LocalException {
		String cmdl = readFeedback("$atta:");
		Mms.Attachment atta = new Mms.Attachment();
		String [] attaInfo = cmdl.substring("$atta:".length()).split(",");
		if( attaInfo.length > 0 ) {
			atta.mimeType = attaInfo[0];
		}
		if( attaInfo.length > 1 ) {
			atta.contentName = attaInfo[1];
		}else {
			atta.contentName = "Unknown";
		}
		File attaFile = m_context.getFileStreamPath(UUID.randomUUID().toString());
		BufferedOutputStream sout = null;
		try {
			sout = new BufferedOutputStream(new FileOutputStream(attaFile));
			while(true) {
				// The payload arrives as "$block:<n>" lines, each followed by n raw bytes and
				// acknowledged with "."; a lone "." ends the attachment.
				cmdl = readCommand();
				if( cmdl.equals(".") ) {
					break;
				}
				if( !cmdl.startsWith("$block:") ) {
					throw new LocalException("invalid command(.,$block:)," + cmdl);
				}
				int blockSize = Integer.parseInt(cmdl.substring("$block:".length()));
				if( null == m_buf || blockSize > m_buf.length ) {
					m_buf = new byte[blockSize];
				}
				readBytes(m_buf, blockSize);
				sout.write(m_buf, 0, blockSize);
				sendCommand(".", "", true);
			}
			// The data is flushed before the final "$atta:" acknowledgement. Closing the stream
			// and setting sout to null is what tells the finally block to keep the file.
			sout.flush();
			sendCommand("$atta:", "", true);
			sout.close();
			sout = null;
			atta.fileUri = Uri.fromFile(attaFile);
			return atta;
		}catch(IOException ioe) {
			throw new LocalException(ioe.getMessage(), ioe);
		}finally {
			if( sout != null ) {// a write, protocol or socket error: drop the partial file
				try {
					sout.close();
				}catch(IOException ioe1) {}
				attaFile.delete();
			}
		}
	}
	/**
	 * The record is comma separated: date in milliseconds, send flag (1 means sent), Base64
	 * number, Base64 content, optional Base64 subject and optional attachment count. Records with
	 * a bad or zero date or a bad flag are logged and skipped without any reply.
	 */
	private void saveOneSms(String smsRaw) throws LocalException, SocketDataTransferException, RemoteException {
		int exist = -1;
		String [] info = smsRaw.split(",");
		if( info.length < 4 ) {
			Log.w(getClass().getName(), "SMS raw format wrong, less then 4 fields, raw:" + smsRaw);
			return;
		}
		Mms sms = new Mms();
		try {
			sms.dateMsecs = Long.parseLong(info[0]);
			if( sms.dateMsecs == 0 ) {
				Log.w(getClass().getName(), "SMS 'date' field eq zero, raw:" + smsRaw);
				return;
			}
		}catch(NumberFormatException nfe) {
			Log.w(getClass().getName(), "SMS 'date' field format wrong, raw:" + smsRaw);
			return;
		}
		try {
			sms.fSend = (Integer.parseInt(info[1]) == 1);
		}catch(NumberFormatException nfe) {
			Log.w(getClass().getName(), "SMS 'send' field format wrong, raw:" + smsRaw);
			return;
		}
		sms.number = Base64Decoder.decode(info[2], "utf-8");
		sms.content = Base64Decoder.decode(info[3], "utf-8");
		if( info.length >= 5 ) {
			sms.subject = Base64Decoder.decode(info[4], "utf-8");
		}
		int attaCount = 0;
		// An unparsable count leaves attaCount at 0, so the record is handled as a plain message.
		if( info.length >= 6 ) {
			try {
				attaCount = Integer.parseInt(info[5]);
			}catch(NumberFormatException nfe) {
			}
		}
		// exist is a tri-state: -1 means not checked yet, 0 means absent and 1 means present. For
		// records with attachments it is decided before any transfer, so a duplicate costs only
		// the "0" reply.
		if( attaCount > 0 ) {// some attachments
			try {
				if( m_mmswriter.existMMS(sms) ){// exist
					exist = 1;
				}else {
					exist = 0;
				}
			}catch(Exception e) {
				throw new LocalException(e.getMessage(), e);
			}finally {
				if( null != sms.attachments ) {
					for(Mms.Attachment a : sms.attachments) {
						File delFile = new File(a.fileUri.getPath());
						delFile.delete();
					}
				}
			}
			if( 1 == exist ) {
				sendCommand("0", "", true);
				return;
			}else {//not exist, need body and atta
				sendCommand("1", "", true);
				sms.attachments = new ArrayList<Mms.Attachment>();
				for(int i=0; i<attaCount; ++i) {
					try {
						sms.attachments.add(receiveAtta());
					}catch(Exception e) {
						// If one attachment fails, the files already received are removed before
						// the error propagates.
						for(Mms.Attachment a : sms.attachments) {
							File delFile = new File(a.fileUri.getPath());
							delFile.delete();
						}
						throw new LocalException(e.getMessage(), e);
					}
				}
			}
		}
		try {
			// Records without attachments are checked only here, and the peer gets no reply for
			// them.
			if( -1 == exist ) {
				if( m_mmswriter.exist(sms) ) {
					exist = 1;
				}else 
					exist = 0;
			}
			if( 1 != exist ) {
				m_mmswriter.save2db(sms);
			}
		}catch(Exception e) {
			throw new LocalException("save sms error.", e);
		}finally {
			// The temporary files are deleted whether the save succeeded or not, so save2db must
			// be finished with them when it returns.
			if( null != sms.attachments ) {
				for(Mms.Attachment a : sms.attachments) {
					File delFile = new File(a.fileUri.getPath());
					delFile.delete();
				}
			}
		}
	}
	/**
	 * Lines other than "$sms:" and "$end:" are silently ignored, and the batch is acknowledged
	 * with "$batch:" only after "$end:".
	 */
	private void handleBatchCommand() throws SocketDataTransferException, RemoteException, LocalException {
		while(true) {
			String cmd = readCommand();
			if( cmd.startsWith("$sms:") ) {
				saveOneSms(cmd.substring("$sms:".length()));
			}else if( cmd.startsWith("$end:") ) {
				break;
			}
		}
		sendCommand("$batch:", "", true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		boolean isNeedWait = false;
		try {
			if( DefaultSMSAppSet.isEnableDefaultSMSApp() ){
				DefaultSMSAppSet.getFirstSMSApp(m_context);
				if( !DefaultSMSAppSet.getPKGName().equalsIgnoreCase(DefaultSMSAppSet.getCurrent(m_context))) {
					isNeedWait = true;
				}
			}
			// "1" tells the peer that a default-app change is coming, and its "$defsmsapp:" reply
			// is awaited before polling starts.
			sendCommand("$defsmsapp:", (isNeedWait)?"1":"0", true);
			if( isNeedWait ) {
				try {
					DefaultSMSAppSet.changeDefaultSMSApp(m_context);
				} catch (Exception ex) {
					throw new LocalException("", ex);
				}
				readFeedback("$defsmsapp:");
				long tcur = System.currentTimeMillis();
				boolean canContinue = false;
				// Polls every 100 ms for at most 3000 ms, about 30 checks. An interrupted sleep
				// simply checks again.
				while( (System.currentTimeMillis() - tcur) <= 3000){
					String currentDefaultSMSApp = DefaultSMSAppSet.getCurrent(m_context);
					if( !DefaultSMSAppSet.getPKGName().equalsIgnoreCase(currentDefaultSMSApp) ) {
						try {
							sleep(100);
							continue;
						} catch (InterruptedException e) {
							continue;
						}
					}
					canContinue = true;
					break;
				}
				if( !canContinue ) {
					throw new LocalException(m_context.getString(R.string.fail_to_set_defualt_sms_app));
				}
			}
			while(true) {
				String cmd = readCommand();
				if( cmd.startsWith("$batch:") ) {
					handleBatchCommand();
					continue;
				}else if( cmd.startsWith("$bye:") ) {
					// clean
					try {
						// Failures of this delete are only logged, so "$bye:" still ends the
						// session normally.
						int delNum = this.m_context.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
						Log.d(getClass().getName(), String.format("execute content://sms/conversations/-1, return %d.", delNum));
					}catch(Exception e) {
						Log.e(getClass().getName(), "", e);
					}
					return;
				}else {
					throw new LocalException("invalid command " + cmd);
				}
			}
		}finally {
			// Runs after success, protocol errors and socket errors alike.
			DefaultSMSAppSet.revertChangeFirstSMSApp(m_context);
		}
	}
	
	public SyncRestoreMMSThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
		m_mmswriter = new MMSWriter(context);
	}
}
