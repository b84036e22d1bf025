package com.dalmenix.datasync;

import android.net.Uri;

import java.util.ArrayList;

/**
 * One SMS, or one MMS when it has attachments, as the sync protocol carries it.
 */
public class Mms {
	public long dateMsecs;
	public boolean fSend;
	public String number = "";
	public String person = "";
	public String content = "";
	public String subject = "";
	public ArrayList<Attachment> attachments;
	// 1 stores the message as read; the incoming SMS receiver sets 0
	public int readed = 1;

	public static class Attachment {
		public String mimeType = "";
		public String contentName = "";
		public String textData = "";
		public Uri fileUri;
		public String locData = "";
	}
}
