/*
 * Receives files from the peer: "$file:<path>" is followed by "$block:<n>" lines, each carrying n
 * raw bytes that are written to disk and acknowledged with ".", and a closing "." answered with
 * "$file:". An existing target is first renamed to a backup, deleted on success and restored on
 * failure, so a broken transfer leaves the old file in place. "$bye:" ends the loop without reply.
 */
package com.dalmenix.datasync;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncFileUploadThread extends AbsSyncThread {

	public SyncFileUploadThread(Context context, int port, Runnable notifyIfEnd) {
		super(context, port, notifyIfEnd);
	}

	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {

		while(true) {
			// loop recv file:
			String cmdLine = readCommand();
			if (cmdLine.startsWith("$bye:")) {	// no feedback
				return;
			} else if ( cmdLine.startsWith("$file:")) {
				handleFileCommand(cmdLine);	// $file: $block:n data .
			} else {
				throw new LocalException("invalid command " + cmdLine);
			}
		} //end while(true)

	}

	private void handleFileCommand(String cmdLine)
			throws LocalException, RemoteException, SocketDataTransferException {
		// $file:c:\temp\1.txt
		File fsave = new File(cmdLine.substring("$file:".length()));
		// An empty name is rejected before anything on disk is touched.
		if ("".equals(fsave.getName())) {
			throw new LocalException(String.format("invalid %s, no file name.", fsave.getAbsolutePath()));
		}
		
		// an existing file is moved aside and restored if the transfer fails
		File fold = null;
		if (fsave.exists()) {
			if (!fsave.isFile()) {
				throw new LocalException(String.format("%s is not a file.", fsave.getAbsolutePath()));
			}
			// Random number 0 to 9999 followed by the current millis: a random 42 and millis
			// 123456 give the backup name "<path>.42123456".
			String tmpSuffix = String.format("%d%d", (int)(Math.random() * 10000), System.currentTimeMillis());
			fold = new File(fsave.getAbsolutePath() + "." + tmpSuffix);
			if (!fsave.renameTo(fold))
				throw new LocalException(String.format("%s exists, can not rename.", fsave.getAbsolutePath()));
		}
		File dirFile = fsave.getParentFile();
		if (null != dirFile) {
			if (!dirFile.exists() && !dirFile.mkdirs())
				throw new LocalException(String.format("create directory %s error.", dirFile.getAbsolutePath()));
		}
		
		BufferedOutputStream sout = null;
        boolean isSuc = false;
		try {
			sout = new BufferedOutputStream(new FileOutputStream(fsave));

			do {
                String cmdl = readCommand();
				if (".".equals(cmdl)) {
					// end $file:c:\temp\1.txt
					// reply here, once the data is on disk
					sout.flush();
					sendCommand("$file:", "", true);
					break;
				} else if (cmdl.startsWith("$block:")) {
					int len = Integer.parseInt(cmdl.substring("$block:".length()));
					// The buffer only grows; a block no larger than the biggest seen so far reuses
					// it.
					if (null == m_buf || len > m_buf.length) {
						m_buf = new byte[len];
					}

					readBytes(m_buf, len);
					
					sout.write(m_buf, 0, len);
					
					// end $block:len
					sendCommand(".", "", true);
				} else {
					throw new LocalException("invalid command(.,$block:)," + cmdl);
				}
			}while(true);
            // Reached only through the break after "."; any exception leaves isSuc false and
            // triggers the rollback below.
            isSuc = true;
		} catch (IOException e) {			
			throw new LocalException(String.format("write %s error",fsave.getAbsolutePath()),e);
		} finally {
			if (sout != null)
				try {
					sout.close();
				} catch (IOException e) {
				}
			
            if (isSuc) {
                if (null != fold)
                    fold.delete();                
            }  else {
                // The backup is restored only once the target is gone, whether deleted now or
                // never created, so the rename never lands on a file that could not be removed.
                if (fsave.delete() || !fsave.exists()){
                    if (null != fold)
                        fold.renameTo(fsave);
                }
            }
		}
	}

	private byte[] m_buf;
}
