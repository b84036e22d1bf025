/*
 * Receives audio files over a socket and registers them in the media store as music, ringtones or
 * alarms, depending on m_type. process() first reads the source device id and name, then handles
 * "$music:" lines until "$bye:". For each line, executeMusicCmd chooses a target path, either the
 * sender's original path or a default folder, and asks the peer for the data only when that file
 * is missing. It then creates or updates the media entry. Every step is acknowledged so the peer
 * can continue.
 */
package com.dalmenix.datasync;

import android.content.Context;

import com.shcandroid.base64.Base64Decoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncRestoreMusicThread extends AbsSyncThread {
	private MusicStoreMgr.MUSIC_TYPE m_type;
	/**
	 * Block buffer reused across files; it is replaced only when a larger block arrives.
	 */
	private byte [] m_buf;
	private String m_srcDevId = "";
	private String m_srcDevName = "";
	/**
	 * Compared with the "$uid:" value from the peer to decide whether the sender's original paths
	 * may be reused.
	 */
	private String m_devId = Util.PseudoID();
	
	/**
	 * The default path is the SD card directory string, then a type folder, then the source device
	 * name when it is not empty, then the display name. For example, TYPE_RINGTONE, device "Phone"
	 * and "a.mp3" give "<sdcard>Ringtones/Phone/a.mp3"; a type without a case uses "Audio". This
	 * method also sets music.data.
	 */
	private File defaultSaveFile(MusicStoreMgr.Music music) throws LocalException {
		String typeFolderName = "Audio";
		switch(m_type) {
		case TYPE_MUSIC:
			typeFolderName = "Music";
			break;
		case TYPE_RINGTONE:
			typeFolderName = "Ringtones";
			break;
		case TYPE_ALARM:
			typeFolderName = "Alarms";
			break;
		}
		music.data = Util.getSDCardDir(m_context) + typeFolderName + "/";
		if( !"".equals(m_srcDevName) ) {
			music.data += m_srcDevName + "/";
		}
		music.data += music.displayName;
		File f = new File(music.data);
		File dir = f.getParentFile();
		if( dir != null && !dir.exists() ) {
			if( !dir.mkdirs() ) {
				throw new LocalException("can not create " + dir.getAbsolutePath());
			}
		}
		return f;
	}
	private boolean isInSDCardDir(File f) throws LocalException {
		try {
			// Canonical paths resolve ".." and symlinks. The added separator stops a base
			// "/sdcard" from matching "/sdcard2/x". If resolution fails the result is false, so
			// the default folder is used.
			String base = new File(Util.getSDCardDir(m_context)).getCanonicalPath();
			if( !base.endsWith(File.separator) ) {
				base += File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		}catch(IOException ioe) {
			return false;
		}
	}
	private void executeMusicCmd(String cmdLine) throws LocalException, RemoteException, SocketDataTransferException {
		MusicStoreMgr.Music music = new MusicStoreMgr.Music();
		// init music
		String [] musicInfo = cmdLine.substring("$music:".length()).split(",");
		// The fields are Base64 display name, modification time in seconds (a missing, bad or
		// non-positive value becomes now), and Base64 original path.
		music.displayName = (musicInfo.length > 0)?Util.formatFileName(Base64Decoder.decode(musicInfo[0], "utf-8")):"";
		if( "".equals(music.displayName) ) {
			throw new LocalException("no display name.");
		}
		try{
			music.dateModified = (musicInfo.length > 1)?Integer.parseInt(musicInfo[1]):0;
		}catch(NumberFormatException nfe) {
		}
		if( music.dateModified <= 0 ) {
			music.dateModified = (int)(System.currentTimeMillis() / 1000);
		}
		music.data = (musicInfo.length > 2)?Base64Decoder.decode(musicInfo[2], "utf-8"):"";
		File fdata;
		// The sender's path is reused only when it is given, the ids match, it lies under the SD
		// card directory and its parent exists or can be created.
		if( "".equals(music.data) || !m_devId.equals(m_srcDevId)) {//not first backup device 
			fdata = defaultSaveFile(music);
		}else {
			// check exist
			fdata = new File(music.data);
			if( !isInSDCardDir(fdata) ) {
				fdata = defaultSaveFile(music);
			}else {
				File fdataDir = fdata.getParentFile();
				if( null == fdataDir || !fdataDir.exists() ) {
					if( null == fdataDir || !fdataDir.mkdirs() ) {
						fdata = defaultSaveFile(music);
					}
				}
			}
		}
		// "0" skips the transfer of an existing file, but the file is still registered in the
		// media store below.
		if( fdata.exists() ) {//has exist.
			sendCommand("0", "", true);
		}else {
			sendCommand("1", "", true);
			// write file
			readFeedback("$file:");
			boolean isFileValid = false;
			BufferedOutputStream sout = null;
			try {
				sout = new BufferedOutputStream(new FileOutputStream(fdata));
				while( true ) {
					// The file arrives as "$block:<n>" lines, each followed by n raw bytes and
					// acknowledged with "."; a lone "." ends it.
					String cmdl = readCommand();
					if( cmdl.equals(".") )
						break;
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
				sout.flush();
				// Set only after every block and the flush succeed. Any earlier failure deletes
				// the partial file in the finally block.
				isFileValid = true;
			}catch(FileNotFoundException fnfe) {
				throw new LocalException("can not create " + fdata.getAbsolutePath(), fnfe);
			}catch(IOException ioe) {
				throw new LocalException("write " + fdata.getAbsolutePath() + " error.", ioe);
			}finally {
				if( sout != null ) {
					try {
						sout.close();
					}catch(IOException ioe1) {}
				}
				if( !isFileValid ) {//failure, delete file
					fdata.delete();
				}
			}
			sendCommand("$file:", "", true);
		}
		// A nonzero id means the path is already in the media store, so only its type flags are
		// checked; otherwise a new entry is created.
		long _id = MusicStoreMgr.isMusicDataExists(m_context, music.data);
		if( _id != 0 ) {// check and add music type related..
			MusicStoreMgr.checkMusicType(m_context, _id, m_type);
		}else {
			// create new music
			MusicStoreMgr.createMusic(m_context, music, m_type);
		}
		sendCommand("$music:", "", true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		// The device id and the name must arrive in this order before any "$music:" line. The name
		// is decoded and made safe for use as a folder name.
		m_srcDevId = readFeedback("$uid:").substring("$uid:".length());
		m_srcDevName = readFeedback("$device:").substring("$device:".length());
		m_srcDevName = Base64Decoder.decode(m_srcDevName, "utf-8");
		m_srcDevName = Util.formatFileName(m_srcDevName);
		while(true) {
			String cmdLine = readCommand();
			if( cmdLine.startsWith("$bye:") ) {
				break;
			}
			if( !cmdLine.startsWith("$music:") ) {
				throw new LocalException("invalid command:" + cmdLine);
			}
			executeMusicCmd(cmdLine);
		}
	}
	
	public SyncRestoreMusicThread(Context context, int port, Runnable onEnd, MusicStoreMgr.MUSIC_TYPE type) {
		super(context, port, onEnd);
		m_type = type;
	}
}
