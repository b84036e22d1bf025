/*
 * Serves file reads to the peer: each "$dload:<path>" is answered with "$file:<length>", then
 * "$block:<n>" lines each followed by n raw bytes, then ".". Each block waits for a "."
 * acknowledgement and the end waits for "$file:", keeping both sides in step; "$bye:" ends the
 * loop.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SyncFileDownloadThread extends AbsSyncThread {

	public SyncFileDownloadThread(Context context, int port, Runnable notifyIfEnd) {
		super(context, port, notifyIfEnd);
	}

	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		while(true) {
			String cmdLine = readCommand();
			if (cmdLine.startsWith("$bye:")) {	// no feedback
				return;
			} else if (cmdLine.startsWith("$dload:")) {
				executeCmdDLoad(cmdLine);		// $file: $block:n data .
			} else
				throw new LocalException("invalid command:" + cmdLine);
		}
	}

	private void executeCmdDLoad(String cmdLine) throws LocalException,
			RemoteException, SocketDataTransferException {
		String path = cmdLine.substring("$dload:".length());
        File file = new File(path);
        
        BufferedInputStream sin = null;
        try {
			sin = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			Log.e(getClass().getName(), "",e1);
			// A file that cannot be opened gets the same framing as an empty one, length 0 then
			// ".", so the peer needs no separate error path.
			sendCommand("$file:", "0", true);
			// end file
			sendCommand(".", "", true);			
			
			readFeedback("$file:");
			return;
		}
        
        try {
	        long fileLen = file.length();
			sendCommand("$file:",String.valueOf(fileLen), true);
			
	        if (fileLen > 0) {
	        	// Allocated once and reused for later downloads on this thread.
	        	if (null == m_buf)
	        		m_buf = new byte[BUF_SIZE];
				try {
					int rlen;
					while((rlen = sin.read(m_buf, 0, BUF_SIZE)) >= 0 ) {
					    // Zero-length reads send nothing; only -1 ends the file.
					    if (rlen == 0)
					    	continue;

				        sendCommand("$block:",String.valueOf(rlen),false);

						sendBytes(m_buf,0, rlen,true);
						
						// end block
						readFeedback(".");
					}
				} catch (IOException e) {
					throw new LocalException("execute "+cmdLine,e);
				}
	        } 
			// end file
			sendCommand(".", "", true);
			// supposed $file: .
			readFeedback("$file:");
        } finally {
        	try {
        		sin.close();
        	} catch (IOException e) {
        	}
        }
	}

    /**
     * Largest block sent; each $block: announces at most 524288 bytes.
     */
    private final static int BUF_SIZE = 524288; //512K
    private byte []m_buf;
}
