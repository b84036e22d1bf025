/*
 * Receives videos pushed by another device over the socket session that AbsSyncThread runs, and
 * stores them on external storage. process first reads the sender's id and device name, then
 * handles each "$video:" command until "$bye:". executeVideoCmd decodes a video's metadata and
 * picks a target file. Unless that file already exists, it streams the content in acknowledged
 * blocks, and it then registers the file in the media store. The sender id and name read by
 * process decide where later videos are saved, so they must be read before any video command.
 */
package com.dalmenix.datasync;

import android.content.Context;

import com.shcandroid.base64.Base64Decoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncRestoreVideoThread extends AbsSyncThread {
	private String m_srcDevId, m_srcDevName, m_devId;
	/**
	 * Transfer buffer reused across blocks and across videos; it only grows, to the largest block
	 * size seen so far.
	 */
	private byte[] m_buf;	

	public SyncRestoreVideoThread(Context context, int port,
			Runnable onEnd) {
		super(context, port, onEnd);
		m_srcDevId = "";
		m_srcDevName = "";
		// Local id, compared with the sender's id to detect a restore onto the same device.
		m_devId = Util.PseudoID();
	}
	
	/**
	 * Builds <sdcard dir>Video/<source device>/<bucket>/<display name>, skipping the empty parts,
	 * writes that path back into video.data and creates missing parent folders. Example:
	 * "/mnt/sdcard/", "Tab", "Camera", "a.mp4" give "/mnt/sdcard/Video/Tab/Camera/a.mp4".
	 */
	private File defaultSaveFile(VideoStoreMgr.Video video) throws LocalException {		
		video.data = Util.getSDCardDir(m_context) + "Video/";
		if (!m_srcDevName.equals(""))
			video.data += m_srcDevName + "/";
		if (!"".equals(video.bucket))
			video.data += video.bucket + "/";
		video.data += video.displayName;
		File f = new File(video.data);
		
		File dir = f.getParentFile();
		if (dir != null &&
			!dir.exists() &&
			!dir.mkdirs())
			throw new LocalException("can not create " + dir.getAbsolutePath());
		return f;
	}
	
	static boolean isInsideDir(File f, String base) {
		try {
			String basePath = new File(base).getCanonicalPath();
			// The trailing separator stops a sibling such as "/mnt/sdcard2/x" from matching the
			// base "/mnt/sdcard". Canonical paths resolve ".." before the prefix test.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException ioe) {
			return false;
		}
	}
	
	private void executeVideoCmd(final String cmd) 
			throws LocalException, RemoteException, SocketDataTransferException {
		VideoStoreMgr.Video video = new VideoStoreMgr.Video();
		// Fields are comma separated: Base64 name, modification time in seconds, Base64 original
		// path, Base64 bucket. Missing trailing fields get defaults.
		String [] data = cmd.substring("$video:".length()).split(",");

		video.displayName = data.length > 0 ? 
				Util.formatFileName(Base64Decoder.decode(data[0], "utf-8")) : "";
		if ("".equals(video.displayName)) throw new LocalException("no display name.");

		try {				
			video.dateModified = data.length > 1 ? 
					Integer.parseInt(data[1]) : 0;
		} 
		catch (NumberFormatException nfe) {}
		// A missing, unparsable or non-positive time falls back to the current time in seconds.
		if (video.dateModified <= 0)
			video.dateModified = (int)(System.currentTimeMillis() / 1000);

		video.data = data.length > 2 ? Base64Decoder.decode(data[2], "utf-8") : "";
		video.bucket = data.length > 3 ? 
				Util.formatFileName(Base64Decoder.decode(data[3], "utf-8")) : "";

		File fdata;
		// A video from another device, or one without a path, goes to the default layout. The
		// original path is used only on the same device, and only when it lies inside the external
		// storage directory and its folder exists or can be created.
		if ("".equals(video.data) ||
			!m_devId.equals(m_srcDevId))
			fdata = defaultSaveFile(video);
		else {
			// same device: try to restore to the original path
			fdata = new File(video.data);
			File fdataDir = fdata.getParentFile();
			if (fdataDir == null ||
				!isInsideDir(fdata, Util.getSDCardDir(m_context)) ||
				(!fdataDir.exists() && !fdataDir.mkdirs()))
				fdata = defaultSaveFile(video);
		}
		
		// Reply "0" tells the sender to skip the content. Reply "1" asks for it, followed by a
		// "$file:" exchange.
		if (fdata.exists())
			sendCommand("0", "", true);				
		else {
			sendCommand("1", "", true);

			readFeedback("$file:");				
			boolean isFileValid = false;

			BufferedOutputStream sout = null;
			try {
				sout = new BufferedOutputStream(
						new FileOutputStream(fdata));
				// Each "$block:N" line is followed by N raw bytes and acknowledged with "."; a
				// lone "." ends the file.
				while (true) {
					final String cmdl = readCommand();
					if (cmdl.equals(".")) {
						sout.flush();
						break;
					}
					if (!cmdl.startsWith("$block:"))
						throw new LocalException(
								"invalid command(.,$block:)," + cmdl);

					final int iBlockSize = Integer.parseInt(cmdl.substring("$block:".length()));

					if (m_buf == null || iBlockSize > m_buf.length)
						m_buf = new byte[iBlockSize];

					readBytes(m_buf, iBlockSize);
					sout.write(m_buf, 0, iBlockSize);			

					sendCommand(".", "", true);
				}

				isFileValid = true;
			}
			catch (FileNotFoundException fnfe) {
				throw new LocalException("can not create " + fdata.getAbsolutePath(), fnfe);
			}
			catch (IOException ioe) {
				throw new LocalException("write " + fdata.getAbsolutePath() + " error.", ioe);
			}
			finally {
				if (sout != null) {
					try {
						sout.close();
					}
					catch (IOException ioe) {}
				}

				// A file left incomplete by any failure is deleted, so a later attempt does not
				// find it existing and skip it.
				if (!isFileValid)
					fdata.delete();				
			}

			sendCommand("$file:", "", true);
		}
	
		// Registers the file in the media store only when no row already has this path; the final
		// "$video:" reply closes the command.
		if (0 == VideoStoreMgr.isVideoDataExists(m_context, video.data))
			VideoStoreMgr.createVideo(m_context, video);
		sendCommand("$video:", "", true);			
	}

	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		m_srcDevId = readFeedback("$uid:").substring("$uid:".length());
		m_srcDevName = readFeedback("$device:").substring("$device:".length());
		m_srcDevName = Base64Decoder.decode(m_srcDevName, "utf-8");
		m_srcDevName = Util.formatFileName(m_srcDevName);
		
		for (;;) {
			String cmd = readCommand();
			if (cmd.startsWith("$bye:"))
				break;

			if (cmd.startsWith("$video:"))
				executeVideoCmd(cmd);
			else throw new LocalException("invalid command:" + cmd);
		}
	}
}
