/*
 * Answers a remote peer's commands over the sync socket in one of two ways: it sends the phone's
 * contact data rows, canonical addresses, conversation threads, SMS, MMS headers and MMS parts as
 * protobuf messages, or it streams the content of one MMS part. process reads commands in a loop
 * and passes each one to sendData or sendAttaContent, or stops on $bye:. sendData walks six
 * content queries in a fixed order and packs up to RECORD_BUF_SIZE rows into one PtSms message
 * whose req names the table. Each message goes through sendPt as a length announcement followed by
 * the serialized bytes, and the run closes with $end:.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SyncBackupThreadV3 extends AbsSyncThread {

	/**
	 * Rows per PtSms message: a table of 250 rows goes out as three messages of 100, 100 and 50
	 * rows.
	 */
	private static final int RECORD_BUF_SIZE = 100;
	
	public SyncBackupThreadV3(Context context, int localPort, Runnable onReleaseCallback) {
		super(context, localPort, onReleaseCallback);
	}
	
	/**
	 * The message is serialized once, so the length announced with $proto: is exactly the number
	 * of bytes that follow it.
	 */
	private void sendPt(Ptsms.PtSms.Builder pt) throws SocketDataTransferException, RemoteException, LocalException {
		byte[] bytes = pt.build().toByteArray();
		sendCommand("$proto:", String.valueOf(bytes.length), false);
		sendBytes(bytes, 0, bytes.length, true);
	}
	
	/**
	 * Adds every address row of one MMS to its Pdu builder with one extra query per MMS row; a
	 * null cursor leaves the Pdu with no addresses.
	 */
	private void getPduAddr(long pduId, Ptsms.Pdu.Builder pdu) {
		CursorEx cs = CursorEx.FromCursor(m_context.getContentResolver().query(
				Uri.parse(String.format("content://mms/%d/addr", pduId)), 
				null, null, null, null));
		if (cs != null) {
			try {
				while (cs.getCursor().moveToNext()) {
					Ptsms.PduAddr.Builder addr = Ptsms.PduAddr.newBuilder();
					addr.setId(cs.getLong("_id"));
					addr.setPduId(cs.getLong("msg_id"));
					addr.setNum(cs.getString("address"));
					addr.setType(cs.getInt("type"));
					pdu.addAddr(addr);
				}
			} finally {
				// Closing in finally releases the cursor even when a column read throws.
				cs.getCursor().close();
			}
		}
	}
	
	/**
	 * Sections go out in this order: contacts, canonical-addresses, threads, sms, mms, parts. A
	 * null cursor for one of the first three skips that section, but for sms, mms or parts it
	 * throws LocalException, after the earlier sections were sent and before $end:.
	 */
	private void sendData() throws LocalException, RemoteException, SocketDataTransferException {
		Ptsms.PtSms.Builder pt = Ptsms.PtSms.newBuilder();
		int records;

		pt.setReq("contacts");
		// records counts the rows in the pending message and is reset each time that message is
		// sent or replaced.
		records = 0;
				
		CursorEx cs = CursorEx.FromCursor(m_context.getContentResolver().query(
			       ContactsContract.Data.CONTENT_URI, null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.Contact.Builder ct;
				while (cs.getCursor().moveToNext()) {
					ct = Ptsms.Contact.newBuilder();
					ct.setId(cs.getLong("_id"));
					ct.setRawId(cs.getLong("raw_contact_id"));
					ct.setMimetype(cs.getString("mimetype"));
					ct.setData1(cs.getString("data1"));
					ct.setData2(cs.getString("data2"));
					ct.setData3(cs.getString("data3"));
					ct.setData4(cs.getString("data4"));
					ct.setData5(cs.getString("data5"));
					pt.addContact(ct);
					records++;
					// Sending at the limit and starting a fresh builder keeps each message at or
					// below RECORD_BUF_SIZE rows; the new builder needs req set again because it
					// starts empty.
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("contacts");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		// Sends the partial last batch, if there is one, then starts the next section's builder in
		// both branches, so an empty contacts table sends no contacts message at all.
		if (records > 0) {
			sendPt(pt);
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("canonical-addresses");
			records = 0;
		} else {
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("canonical-addresses");
			records = 0;
		}
		
		cs = CursorEx.FromCursor(m_context.getContentResolver().query(
				Uri.parse("content://mms-sms/canonical-addresses"),
				null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.ThreadAddr.Builder addr;
				while (cs.getCursor().moveToNext()) {
					addr = Ptsms.ThreadAddr.newBuilder();
					addr.setId(cs.getLong("_id"));
					addr.setNum(cs.getString("address"));
					pt.addAddr(addr);
					records++;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("canonical-addresses");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		if (records > 0) {
			sendPt(pt);
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("threads");
			records = 0;
		} else {
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("threads");
			records = 0;
		}

		cs = CursorEx.FromCursor(m_context.getContentResolver().query(
				Uri.parse("content://mms-sms/conversations/?simple=true"),
				null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.Thread.Builder td;
				while (cs.getCursor().moveToNext()) {
					td = Ptsms.Thread.newBuilder();
					td.setId(cs.getLong("_id"));
					td.setDate(cs.getLong("date"));
					// recipient_ids is passed on as the provider's string, without parsing.
					td.setAddrIds(cs.getString("recipient_ids"));
					pt.addThread(td);
					records++;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("threads");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		if (records > 0) {
			sendPt(pt);
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("sms");
			records = 0;
		}
		else {
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("sms");
			records = 0;
		}
		cs = CursorEx.FromCursor(m_context.getContentResolver().query(
			       Uri.parse("content://sms"), 
			       null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.Sms.Builder sms;
				while (cs.getCursor().moveToNext()) {
					sms = Ptsms.Sms.newBuilder();
					sms.setId(cs.getLong("_id"));
					sms.setThreadId(cs.getLong("thread_id"));
					sms.setAddr(cs.getString("address"));
					sms.setDate(cs.getLong("date"));
					sms.setDateSent(cs.getLong("date_sent"));
					sms.setSubject(cs.getString("subject"));
					sms.setBody(cs.getString("body"));
					sms.setSvcCenter(cs.getString("service_center"));
					sms.setSim(cs.getInt("sim_id"));
					sms.setType(cs.getInt("type"));
					pt.addSms(sms);
					records++;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("sms");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		else {
			throw new LocalException("can not query content://sms");
		}
		
		if (records > 0) {
			sendPt(pt);
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("mms");
			records = 0;
		}
		else {
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("mms");
			records = 0;
		}
		cs = CursorEx.FromCursor(m_context.getContentResolver().query(
				Uri.parse("content://mms"),
				null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.Pdu.Builder pdu;
				String sub;
				while (cs.getCursor().moveToNext()) {
					pdu = Ptsms.Pdu.newBuilder();
					final long pduId = cs.getLong("_id"); 
					pdu.setId(pduId);
					pdu.setThreadId(cs.getLong("thread_id"));
					pdu.setDate(cs.getLong("date"));
					pdu.setDateSent(cs.getLong("date_sent"));
					pdu.setMsgbox(cs.getInt("msg_box"));
					sub = cs.getString("sub");
					// A non-empty subject is decoded again: its chars are taken as ISO-8859-1
					// bytes and read as UTF-8, so "Ã©" (bytes C3 A9) becomes "é". Null and empty
					// subjects pass through unchanged.
					if (sub != null && !"".equals(sub)) {
						try {
							sub = new String(sub.getBytes("iso-8859-1"), "utf-8");
						} catch (UnsupportedEncodingException e) {}
					}
					pdu.setSubject(sub);
					pdu.setContentType(cs.getString("ct_t"));
					// Addresses are attached before the Pdu is added, so each MMS record carries
					// its own address list.
					getPduAddr(pduId, pdu);
					pt.addMms(pdu);
					records++;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("mms");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		else {
			throw new LocalException("can not query content://mms");
		}
	
		if (records > 0) {
			sendPt(pt);
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("parts");
			records = 0;
		}
		else {
			pt = Ptsms.PtSms.newBuilder();
			pt.setReq("parts");
			records = 0;
		}
		cs = CursorEx.FromCursor(m_context.getContentResolver().query(
				Uri.parse("content://mms/part"), 
				null, null, null, null));
		if (cs != null) {
			try {
				Ptsms.Part.Builder part;
				while (cs.getCursor().moveToNext()) {
					part = Ptsms.Part.newBuilder();
					part.setId(cs.getLong("_id"));
					part.setPduId(cs.getLong("mid"));
					part.setSeq(cs.getInt("seq"));
					part.setContentType(cs.getString("ct"));
					part.setName(cs.getString("name"));
					part.setContentId(cs.getString("cid"));
					part.setFileName(cs.getString("cl"));
					// Only part metadata is sent here; a part's bytes are sent by sendAttaContent
					// when the peer asks with $atta: and the part id.
					part.setPath(cs.getString("_data"));
					part.setText(cs.getString("text"));
					pt.addPart(part);
					records++;
					if (records >= RECORD_BUF_SIZE) {
						sendPt(pt);
						pt = Ptsms.PtSms.newBuilder();
						pt.setReq("parts");
						records = 0;
					}
				}
			} finally {
				cs.getCursor().close();
			}
		}
		else {
			throw new LocalException("can not query content://mms/part");
		}
		// No builder follows parts, so only the remainder is sent before $end: closes the dump.
		if (records > 0) {
			sendPt(pt);
		}
		
		sendCommand("$end:", "", true);
	}
	
	/**
	 * Streams one MMS part's content by id. If the provider cannot open it, the end marker is
	 * still sent so the transfer stays framed, and the error is logged.
	 */
	private void sendAttaContent(String attaId) throws LocalException, SocketDataTransferException {
		final String uri = String.format("content://mms/part/%s", attaId);
		try {
			InputStream is = m_context.getContentResolver().openInputStream(Uri.parse(uri));
			sendStreamContent(is, true);
		} catch (FileNotFoundException e) {
			sendStreamContentEnd(true);
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	
	/**
	 * Serves commands until $bye:, which is echoed back before the loop ends; $data: and $atta:
	 * may each be handled any number of times in one session.
	 */
	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		while (true) {
			String cmd = readFeedback(new String[]{"$data:", "$atta:", "$bye:"});
			if (cmd.startsWith("$data:")) {
				sendData();
			}
			else if (cmd.startsWith("$atta:")) {
				sendAttaContent(cmd.substring("$atta:".length()));
			}
			else if (cmd.startsWith("$bye:")) {
				sendCommand("$bye:", "", true);
				break;
			}
		}
	}

}
