/*
 * Backs up messages with the same batch framing and "$sms:" line as SyncBackupMMSThread. It sends
 * no version, device or ID header, and attachments are offered only when enableMMS is true.
 * Attachment payloads go out as Base64 text lines ended by a "." line, and the peer acknowledges
 * each attachment with "." rather than each chunk. The reader is closed in a finally block, and
 * the session ends with "$bye:".
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.shcandroid.base64.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.IOException;

public class SyncBackupMMSThreadV2 extends AbsSyncThread {

    public SyncBackupMMSThreadV2(Context context, int port, Runnable onEnd, boolean enableMMS) {
        super(context, port,onEnd);
        m_enableMMS = enableMMS;
    }

    /**
     * Produces the same comma-separated line as SyncBackupMMSThread.draftSMSContentLine, with text
     * fields as Base64 of UTF-8.
     */
    public static String draftSMSContentLine(Mms sms) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(sms.dateMsecs));
        sb.append(",");
        sb.append(sms.fSend ? 1 : 0);
        sb.append(",");
        sb.append(Base64Encoder.encode(sms.number,"utf-8"));
        sb.append(",");
        sb.append(Base64Encoder.encode(sms.person,"utf-8"));
        sb.append(",");
        sb.append(Base64Encoder.encode(sms.content,"utf-8"));
        sb.append(",");
        sb.append(Base64Encoder.encode(sms.subject,"utf-8"));
        sb.append(",");
        sb.append(sms.attachments!=null ? sms.attachments.size() : 0);

        return sb.toString();
    }

    private MMSReader m_smsReader;
    /**
     * When false, "$sms:" lines still carry the attachment count, but the peer is never asked
     * about attachments.
     */
    private boolean m_enableMMS;

    /**
     * Sends the file as Base64 lines, one per read chunk of up to 8192 bytes, and always ends with
     * a "." line. Chunks get no per-line acknowledgement. If the URI cannot be opened, only the "."
     * line is sent, as for an empty file.
     */
    private void sendAttaFileContent(Mms.Attachment atta) throws SocketDataTransferException, RemoteException {
        Log.i(getClass().getName(), String.format("Read Attachment(contet-name:%s, file-url:%s)", atta.contentName, atta.fileUri.toString()));
        BufferedInputStream attaSin = null;
        try {
            try {
                attaSin = new BufferedInputStream(m_context.getContentResolver().openInputStream(atta.fileUri));
            } catch (IOException e) {
                sendContentLine(".", true);
                return;
            }

            // Base64 encoding
            byte[] buf = new byte[8192];
            while (true) {
                int rlen = -1;
                try {
                    rlen = attaSin.read(buf);
                } catch (IOException e) {
                    // A read error leaves rlen at -1, so the "." terminator is still sent after
                    // any lines already written.
                    Log.e(getClass().getName(), String.format("Read Attachment(contet-name:%s, file-url:%s) error.", atta.contentName, atta.fileUri.toString()), e);
                }
                if (rlen < 0) {
                    sendContentLine(".", true);
                    break;
                } else if (rlen == 0) {
                    continue;
                }
                // Each chunk is encoded on its own, so a full 8192-byte read becomes a
                // 10924-character line (2731 groups of 4).
                String bufBase64 = Base64Encoder.encode(buf, 0, rlen);
                sendContentLine(bufBase64, false);
            }
        } finally {
            if (attaSin != null) {
                try {
                    attaSin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true only when all amt reads succeeded, as in SyncBackupMMSThread; a count that is
     * an exact multiple of amt ends with one empty batch.
     */
    private boolean sendBatchSMS(int amt) throws SocketDataTransferException, RemoteException, LocalException {
        sendCommand("$batch:", "", true);

        boolean b = false;
        for (int i = 0; i < amt; ++i) {
            if (!(b = m_smsReader.next()))
                break;

            Mms sms = m_smsReader.readSMS();

            sendCommand("$sms:", draftSMSContentLine(sms), false);

            if (m_enableMMS && sms.attachments != null && sms.attachments.size() > 0) {
                // send .atta entries
                boolean fSend = false;
                try{
                    try {
                        m_sout.flush();
                    } catch (IOException e) {
                        throw new SocketDataTransferException(e);
                    }
                    // The reply is parsed as an integer; only 1 sends attachments, and anything
                    // else, including non-numeric text, skips them.
                    String f = readCommand();
                    fSend = (1 == Integer.parseInt(f));
                }catch(NumberFormatException e){
                    fSend = false;
                }
                if(!fSend){
                    continue;
                }

                for (Mms.Attachment atta : sms.attachments) {
                	String attaFileName = (atta.contentName!=null && !atta.contentName.equals(""))?atta.contentName:"Unknown";
                	sendCommand("$atta:", String.format("%s,%s", atta.mimeType, attaFileName), true);
                
                	// Every branch below ends the attachment with a "." line, which the peer
                	// expects before it replies.
                	if(atta.mimeType!=null && !atta.mimeType.equals("") && atta.fileUri!=null && !atta.fileUri.equals(Uri.EMPTY)){
		                    if(atta.mimeType.equalsIgnoreCase("application/smil") || atta.mimeType.startsWith("text/")){
		                    	if("text/vcard".equalsIgnoreCase(atta.mimeType) || "text/x-vcard".equalsIgnoreCase(atta.mimeType)){
		                    		  // Some vcard file are stored in text/xxx content-type. 
		                    		  sendAttaFileContent(atta);
		                    	} else {	                    		  		
				                      // The whole textData goes as one Base64 line of its UTF-8
				                      // bytes; empty text sends only the terminator.
				                      if (atta.textData!=null && !atta.textData.equals(""))
				                          sendContentLine(Base64Encoder.encode(atta.textData,"utf-8"), false);
				                      sendContentLine(".", true);
		                    	}
		                    } else {
		                        sendAttaFileContent(atta);
		                    }
                      }else {
                          sendContentLine(".", true);
                      }

                    // The peer acknowledges each attachment with "." before the next "$atta:"
                    // header.
                    readFeedback(".");
                }
            }

        }
        sendCommand("$end:", "", true);

        readFeedback("$batch:");

        return b;
    }

    @Override
    protected void process() throws LocalException, RemoteException, SocketDataTransferException {
        try {
            // If this constructor throws, m_smsReader stays null, and the finally block skips
            // close.
            m_smsReader = new MMSReader(m_context, true);
            sendCommand("$count:", String.valueOf(m_smsReader.total()), true);
            while (sendBatchSMS(100))
                ;

            // logout
            sendCommand("$bye:", "", true);
            readFeedback("$bye:");

        } finally {
            // The reader is closed even when a protocol exception ends the session.
            if(m_smsReader!=null){
            	m_smsReader.close();
            }
        }
    }
}
