/*
 * Streams every message from an MMSReader to the sync peer in batches of up to 100, over the
 * command channel inherited from AbsSyncThread. process first sends the app version code, device
 * model and pseudo ID, then the total count, and calls sendBatchSMS until the reader runs dry.
 * When a message has attachments, the peer answers "0" or "1" to choose whether their payloads
 * follow. Each payload goes as length-prefixed raw "$block:" chunks, and the peer acknowledges
 * each chunk with ".". m_smsReader is set in process and used by sendBatchSMS, so process must run
 * first.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.shcandroid.base64.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.IOException;

public class SyncBackupMMSThread extends AbsSyncThread {

    public SyncBackupMMSThread(Context context, int port, Runnable onEnd) {
        super(context, port,onEnd);
    }

    /**
     * Fields are joined with commas: the date in ms, 1 or 0 for the sent flag, then number,
     * person, content and subject as Base64 of UTF-8, then the attachment count (0 when the list
     * is null). Base64 output has no commas, so text fields cannot split the line; e.g. a sent
     * message at 1000 ms with 2 attachments gives "1000,1,<b64>,<b64>,<b64>,<b64>,2".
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
     * Allocated on first use at 4096*128 = 524288 bytes and then reused for every attachment this
     * thread sends.
     */
    private byte[] m_buf = null;
    private final static int BUF_SIZE = 4096*128;

    /**
     * Each read of up to BUF_SIZE bytes goes out as a "$block:" length line followed by the bytes,
     * and the next read waits for the peer's ".". If the URI cannot be opened nothing is sent; the
     * caller still writes the closing ".".
     */
    private void sendAttaFileContent(Mms.Attachment atta) throws SocketDataTransferException, RemoteException, LocalException {
        Log.i(getClass().getName(), String.format("Read Attachment(contet-name:%s, file-url:%s)", atta.contentName, atta.fileUri.toString()));
        BufferedInputStream attaSin = null;
        try {
            try {
                attaSin = new BufferedInputStream(m_context.getContentResolver().openInputStream(atta.fileUri));
            } catch (IOException e) {
                // Ignore
                return;
            }

            while (true) {
                if (m_buf == null) {
                    m_buf = new byte[BUF_SIZE];
                }

                int rlen = -1;
                try {
                    // A read IOException leaves rlen at -1, so the loop stops as at end of file,
                    // after any chunks already sent.
                    rlen = attaSin.read(m_buf);
                } catch (IOException e) {
                    Log.e(getClass().getName(), String.format("Read Attachment(contet-name:%s, file-url:%s) error.", atta.contentName, atta.fileUri.toString()), e);
                }
                if (rlen < 0) {
                    break;
                } else if (rlen == 0) {
                    continue;
                }

                sendCommand("$block:", String.valueOf(rlen), false);

                sendBytes(m_buf, 0, rlen, true);

                readFeedback(".");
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
     * Returns true only if the reader's last next() succeeded, i.e. all amt messages were read,
     * and the caller then asks for another batch. With 250 messages and amt 100 the third batch
     * carries 50 and returns false; with exactly 200, a third, empty batch is framed and returns
     * false.
     */
    private boolean sendBatchSMS(int amt) throws LocalException, SocketDataTransferException, RemoteException {
        sendCommand("$batch:", "", true);

        boolean b = false;
        for (int i = 0; i < amt; ++i) {
            if (!(b = m_smsReader.next()))
                break;

            Mms sms = m_smsReader.readSMS();

            sendCommand("$sms:", draftSMSContentLine(sms), false);

            if (sms.attachments != null && sms.attachments.size() > 0) {
                try {
                    // The "$sms:" line must reach the peer before this thread blocks on its
                    // "0"/"1" reply.
                    m_sout.flush();
                } catch (IOException e) {
                    throw new AbsSyncThread.SocketDataTransferException(e);
                }
                
                String f = readFeedback(new String[]{"0","1"});

                // A reply starting with "0" skips to the next message, and no "$atta:" entries are
                // sent for it.
                boolean fSend = f.startsWith("1");
                if(!fSend){
                    continue;
                }

                for (Mms.Attachment atta : sms.attachments) {
                    // A null or empty content name is sent as "Unknown"; a null mimeType is
                    // printed as "null" by String.format.
                    String attaFileName = (atta.contentName!=null && !atta.contentName.equals(""))?atta.contentName:"Unknown";
                    sendCommand("$atta:", String.format("%s,%s", atta.mimeType, attaFileName), true);
                    
                    // Without a MIME type or file URI, only the "$atta:" header and the closing
                    // "." are sent.
                    if(atta.mimeType!=null && !atta.mimeType.equals("") && atta.fileUri!=null && !atta.fileUri.equals(Uri.EMPTY)){
		                    // SMIL and text parts are sent from the in-memory textData, except
		                    // vCard types, which are read from the file.
		                    if(atta.mimeType.equalsIgnoreCase("application/smil") || atta.mimeType.startsWith("text/")){
		                    	if("text/vcard".equalsIgnoreCase(atta.mimeType) || "text/x-vcard".equalsIgnoreCase(atta.mimeType)){
		                    		  // Some vcard file are stored in text/xxx content-type. 
		                    		  sendAttaFileContent(atta);
		                    	} else {
			                        if (atta.textData!=null && !atta.textData.equals("")){
				                        // getBytes() uses the platform default charset, and the
				                        // whole text goes as one block.
				                        byte[] data =  atta.textData.getBytes();
			                          sendCommand("$block:", String.valueOf(data.length), false);
			                          sendBytes(data, 0, data.length, true);
			                          readFeedback(".");
			                      }
					              }
		                    } else {
		                        sendAttaFileContent(atta);
		                    }
                    }

                    // Every attachment ends with ".", and the peer must answer "$atta:" before the
                    // next header.
                    sendCommand(".", "", true);
                    readFeedback("$atta:");
                }
            }

        }

        // Closes the batch; the peer's "$batch:" echo is awaited before the next batch can start.
        sendCommand("$end:", "", true);

        readFeedback("$batch:");

        return b;
    }

    @Override
    protected void process() throws LocalException, RemoteException, SocketDataTransferException {
        // send app. version
        int versionCode = 0;
        // If the package lookup fails, versionCode stays 0.
        PackageManager manager = m_context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        sendCommand("$version:", String.valueOf(versionCode), true);
        sendCommand("$device:", Base64Encoder.encode(Util.getDeviceModel(),"utf-8"), false);
        // Send pseudo ID feature.
        sendCommand("$uid:", Base64Encoder.encode(Util.PseudoID(),"utf-8"), false);

        m_smsReader = new MMSReader(m_context, true);
        sendCommand("$count:", String.valueOf(m_smsReader.total()), true);
        // The loop body is empty; sendBatchSMS does all the work and returns false once the reader
        // is exhausted.
        while (sendBatchSMS(100))
            ;

        // logout
        sendCommand("$end:", "", true);
        readFeedback("$bye:");
    }
}
