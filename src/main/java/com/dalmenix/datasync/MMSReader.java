package com.dalmenix.datasync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class MMSReader {
	
	private Context m_context;
	
	/**
	 * When true, readSMS resolves contact names, caching each number's result, empty ones
	 * included, in m_mapNumberContact.
	 */
	private boolean m_bPerson;

	private Cursor m_cur;

	private HashMap<String, String> m_mapNumberContact 
		= new HashMap<String, String>();
	
	public MMSReader(Context context, boolean bPerson) {

		m_context = context;
		m_bPerson = bPerson;
		
		// date_sent is added to both halves of the union or to neither, since a union needs equal
		// column counts.
		boolean bMmsSentDate = Schema.MmsSchema.hasDateSentField(context)
				&& Schema.SmsSchema.hasDateSentField(context);
		
		StringBuilder sql = new StringBuilder();
		
		// p.date is scaled by 1000 so pdu dates share the sms rows' millisecond scale, e.g. 5
		// becomes 5000.
		sql.append("p._id as _id, p.date * 1000 as date, ");
		if ( bMmsSentDate ) {
			sql.append("p.date_sent * 1000 as date_sent,");
		}
		// type is msg_box for pdus and the sms type column otherwise; mms is 1 or 0 so readSMS can
		// tell the halves apart.
		sql.append("p.msg_box as type, '' as body, a.address as address, 1 as mms, sub as subject");
		sql.append(" from pdu as p inner join addr as a");

		/*
		 	Type被设置为137，则该地址为发送方
			Type被设置为151， 则该地址为接受方
		 */
		
		sql.append(" on p._id=a.msg_id and ((p.msg_box<>1 and a.type=151) or (p.msg_box=1 and a.type=137))");
		sql.append(" union select _id, date,");
		if ( bMmsSentDate ) {
			sql.append("date_sent,");
		}
		sql.append("type, body, address, 0 as mms, '' as subject from sms");
		// The -- comments out whatever the provider appends, so this string forms the whole select
		// body.
		sql.append("--");
		
		
		
		// A null result leaves the reader empty: total() gives -1, next() false and readSMS null.
		m_cur = context.getContentResolver().query(
				Uri.parse("content://mms/")
				, new String[] { sql.toString() }
				, null
				, null
				, null
				);
		
	}
	
	public static String queryContactByNumber(Context context, String number) {
		
		String contact = "";
		
		// Gives "" for a null or empty number, no match, or a failed lookup; otherwise the first
		// match's display name.
		if ( number != null && !number.equalsIgnoreCase("") ) {
			
			Cursor cs = null;
			
			try {
				Uri uri = Uri.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI
						, Uri.encode(number));
				cs = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME },
						null, null, null);

				if (cs.moveToNext()) {
					contact = cs.getString(0);
				}
				
			} catch ( Exception ex ) {
				Log.e("","",ex);
			} finally {
				if ( cs != null ) {
					cs.close();
				}
			}
		}

		return contact;
	}
	
	/**
	 * Reads the row the cursor is on, so next() must have returned true first; returns null only
	 * when there is no cursor.
	 */
	public Mms readSMS() {
		
		Mms mms = null;
		
		if ( m_cur != null ) {
			mms = new Mms();
			mms.dateMsecs 
				= m_cur.getLong(m_cur.getColumnIndex("date"));
			if ( mms.dateMsecs == 0 ) {
				mms.dateMsecs = System.currentTimeMillis();
			}
			mms.number
				= m_cur.getString(m_cur.getColumnIndex("address"));
			// Value 1 is read as received and any other value as sent.
			mms.fSend = m_cur.getInt(m_cur.getColumnIndex("type")) != 1;
			mms.content
				= m_cur.getString(m_cur.getColumnIndex("body"));
			
			if ( m_bPerson ) {
				if ( m_mapNumberContact.containsKey(mms.number) ) {
					mms.person = m_mapNumberContact.get(mms.number);
				} else {
					mms.person = queryContactByNumber(m_context, mms.number);					
					m_mapNumberContact.put(mms.number, mms.person);
				}
			}
			
			// read mms subject and attachments
			if ( m_cur.getInt(m_cur.getColumnIndex("mms")) == 1 ) {
				
				// mms subject
				try {
					String subject = m_cur.getString(m_cur.getColumnIndex("subject"));
					if ( subject != null && !"".equals(subject) ) {
						// Each char is taken as an ISO-8859-1 byte and the bytes are read as
						// UTF-8, e.g. "Ã©" becomes "é"; Java always provides both charsets.
						mms.subject = new String(subject.getBytes("iso-8859-1"), "utf-8");
					}
				} catch ( UnsupportedEncodingException e ) {					
				}

				// attachments
				mms.attachments = new ArrayList<Mms.Attachment>();
				long pduID = m_cur.getLong(m_cur.getColumnIndex("_id"));
				Cursor csAtta = null;
				try {
					csAtta = m_context.getContentResolver().query(
							Uri.parse(String.format("content://mms/%d/part", pduID))
							, null, null, null, null);
					while ( csAtta.moveToNext() ) {
						Mms.Attachment atta = new Mms.Attachment();
						atta.mimeType = csAtta.getString(csAtta.getColumnIndex("ct"));
						atta.contentName = csAtta.getString(csAtta.getColumnIndex("cl"));
						atta.textData = csAtta.getString(csAtta.getColumnIndex("text"));
						atta.fileUri = Uri.parse(
								String.format("content://mms/part/%d"
										, csAtta.getLong(csAtta.getColumnIndex("_id")))
								);
						int locDataIndex = csAtta.getColumnIndex("_data");
						if ( locDataIndex >= 0 ) {
							atta.locData = csAtta.getString(locDataIndex);
						}
						
						// Parts with no MIME type are skipped and never added to attachments.
						if ( atta.mimeType == null || "".equals(atta.mimeType) ) {
							continue;
						}
						
						// Text parts other than vCards are also joined into content, which starts
						// empty for MMS rows, e.g. "hi" then "there" gives "hi\nthere"; they still
						// go into attachments.
						if ( atta.mimeType.startsWith("text/") 
								&& atta.mimeType.equalsIgnoreCase("text/vcard") == false
								&& atta.mimeType.equalsIgnoreCase("text/x-vcard") == false
								&& atta.textData != null 
								&& "".equals(atta.textData) == false ) {
							if ( mms.content.equals("") == false ) {
								mms.content += "\n";
							}
							mms.content += atta.textData;
						}
						
						mms.attachments.add(atta);
					}
				} finally {
					if ( csAtta != null ) {
						csAtta.close();
					}
				}
			}
		}

		return mms;
	}
	
	public int total() {
		return m_cur == null ? -1 : m_cur.getCount();
	}

	public boolean next() {
		return m_cur == null ? false : m_cur.moveToNext();
	}

	public void close() {
		if (m_cur != null) {
			m_cur.close();
			// Cleared so later calls behave as on an empty reader.
			m_cur = null;
		}
	}
	
	public static long getTotal(Context ctx) {
		
		// If the MMS count fails, 0 is returned without counting SMS; if only the SMS count fails,
		// the MMS count alone is returned, e.g. 3 instead of 3 plus 10.
		long total = 0, mmsCount = 0, smsCount = 0;

		String sql = "count(*) from pdu as p inner join addr as a on p._id=a.msg_id and ((p.msg_box<>1 and a.type=151) or (p.msg_box=1 and a.type=137)) --";

		Cursor cs = null;

		try {
			cs = ctx.getContentResolver().query(Uri.parse("content://mms/")
					, new String[] { sql }, null, null, null);

			mmsCount = cs.moveToFirst() ? cs.getLong(0) : 0;
			
			total += mmsCount;

		} catch (Exception e) {
			Log.e(MMSReader.class.getName(), "", e);
			return 0;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}

		// sms
		sql = "count(*) from sms --";
		try {
			cs = ctx.getContentResolver().query(Uri.parse("content://mms/")
					, new String[] { sql }, null, null, null);
			if ( cs.moveToFirst() ) {
				smsCount = cs.getLong(0);
			}
			total += smsCount;

		} catch (Exception e) {
			Log.e(MMSReader.class.getName(), "", e);
			return total;
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		
		return total;
	}

}
