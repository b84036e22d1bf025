package com.dalmenix.datasync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes one Mms into the phone: an SMS when it has no attachments, else an MMS (pdu, its address
 * and one part per attachment).
 */
public class MMSWriter {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri MMS_URI = Uri.parse("content://mms");

	// addr types: 137 the sender (of a received MMS), 151 a recipient (of a sent one)
	private static final int ADDR_TYPE_FROM = 137;
	private static final int ADDR_TYPE_TO = 151;
	private static final int CHARSET_UTF8 = 106;

	private Context m_context;

	public MMSWriter(Context context) {
		m_context = context;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/* the pdu stores the subject as its UTF-8 bytes taken as ISO-8859-1 chars, as MMSReader reads it */
	private static String encodeSubject(String subject) throws Exception {
		return new String(nz(subject).getBytes("utf-8"), "iso-8859-1");
	}

	private boolean hasRow(Uri uri, String selection, String[] args) throws Exception {
		Cursor cs = m_context.getContentResolver().query(uri, new String[] { "_id" }, selection, args, null);
		if ( cs == null ) {
			throw new Exception("can not query " + uri);
		}
		try {
			return cs.moveToFirst();
		} finally {
			cs.close();
		}
	}

	private Uri insert(Uri uri, ContentValues vals) throws Exception {
		Uri row = m_context.getContentResolver().insert(uri, vals);
		if ( row == null ) {
			throw new Exception("can not insert into " + uri);
		}
		return row;
	}

	/* an SMS with the same date, address, body and box is already stored */
	public boolean exist(Mms sms) throws Exception {
		return hasRow(SMS_URI
				, "date=? and address=? and body=? and type=?"
				, new String[] { String.valueOf(sms.dateMsecs), nz(sms.number), nz(sms.content), sms.fSend ? "2" : "1" });
	}

	/* an MMS with the same date (seconds), box and subject is already stored */
	public boolean existMMS(Mms mms) throws Exception {
		String date = String.valueOf(mms.dateMsecs / 1000);
		String box = mms.fSend ? "2" : "1";
		String sub = encodeSubject(mms.subject);
		if ( "".equals(sub) ) {
			return hasRow(MMS_URI, "date=? and msg_box=? and (sub is null or sub='')", new String[] { date, box });
		}
		return hasRow(MMS_URI, "date=? and msg_box=? and sub=?", new String[] { date, box, sub });
	}

	public void save2db(Mms mms) throws Exception {
		if ( mms.attachments == null || mms.attachments.isEmpty() ) {
			saveSms(mms);
		} else {
			saveMms(mms);
		}
	}

	private void saveSms(Mms sms) throws Exception {
		ContentValues vals = new ContentValues();
		vals.put("address", sms.number);
		vals.put("date", sms.dateMsecs);
		vals.put("body", sms.content);
		vals.put("type", sms.fSend ? 2 : 1);
		vals.put("read", sms.readed);
		insert(SMS_URI, vals);
	}

	private void saveMms(Mms mms) throws Exception {
		ContentValues vals = new ContentValues();
		vals.put("date", mms.dateMsecs / 1000);
		vals.put("msg_box", mms.fSend ? 2 : 1);
		vals.put("sub", encodeSubject(mms.subject));
		vals.put("read", mms.readed);
		long pduId = ContentUris.parseId(insert(MMS_URI, vals));
		vals = new ContentValues();
		vals.put("address", mms.number);
		vals.put("type", mms.fSend ? ADDR_TYPE_TO : ADDR_TYPE_FROM);
		vals.put("charset", CHARSET_UTF8);
		insert(Uri.parse(String.format(Locale.US, "content://mms/%d/addr", pduId)), vals);
		for ( Mms.Attachment atta : mms.attachments ) {
			savePart(pduId, atta);
		}
	}

	private void savePart(long pduId, Mms.Attachment atta) throws Exception {
		ContentResolver cr = m_context.getContentResolver();
		String ct = nz(atta.mimeType).toLowerCase(Locale.US);
		// vCards go into the part's file, where the readers take them from
		boolean isText = (ct.startsWith("text/") && !ct.equals("text/vcard") && !ct.equals("text/x-vcard"))
				|| ct.equals("application/smil");
		ContentValues vals = new ContentValues();
		vals.put("ct", atta.mimeType);
		vals.put("cl", atta.contentName);
		if ( isText ) {
			String text = nz(atta.textData);
			// the restore threads leave textData empty and put the text in the file
			if ( "".equals(text) && atta.fileUri != null ) {
				text = readText(atta.fileUri);
			}
			vals.put("text", text);
		}
		Uri partUri = insert(Uri.parse(String.format(Locale.US, "content://mms/%d/part", pduId)), vals);
		if ( !isText && atta.fileUri != null ) {
			copy(cr.openInputStream(atta.fileUri), cr.openOutputStream(partUri));
		}
	}

	private String readText(Uri fileUri) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copy(m_context.getContentResolver().openInputStream(fileUri), bout);
		return new String(bout.toByteArray(), "utf-8");
	}

	private void copy(InputStream in, OutputStream out) throws Exception {
		try {
			byte [] buf = new byte[8192];
			int n;
			while ( (n = in.read(buf)) != -1 ) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
