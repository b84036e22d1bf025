/*
 * Receives image files over the sync socket and registers them through ImageStoreMgr. process
 * first reads the source device id and name, then handles "$img:" commands until "$bye:". For each
 * image, executeImgCmd picks a target file and answers "0" if that file exists or "1" to request
 * its data. The data arrives as "$block:" chunks, and the image is then registered if no image row
 * has its path.
 */
package com.dalmenix.datasync;

import android.content.Context;

import com.shcandroid.base64.Base64Decoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncRestoreImagesThread extends AbsSyncThread {

	/**
	 * These hold the source device's id and its name formatted for use as a folder; m_devId is
	 * this device's id, compared with the source id to decide whether original paths can be
	 * reused.
	 */
	private String m_srcDevId = "";
	private String m_srcDevName = "";
	private String m_devId = Util.PseudoID();
	
	public SyncRestoreImagesThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}
	
	/**
	 * This block buffer is shared across all images and only grows, sized to the largest block
	 * seen.
	 */
	private byte[] m_buf;
	
	/**
	 * Builds the target path and stores it in img.data before creating missing parent folders. For
	 * example, device "Tab", bucket "Camera" and name "a.jpg" give the SD dir followed by
	 * "Images/Tab/Camera/a.jpg". An empty device name or bucket drops that level.
	 */
	private File defaultSaveFile(ImageStoreMgr.Image img) throws LocalException{
		img.data = Util.getSDCardDir(m_context) + "Images/";
		if(!m_srcDevName.equals("")){
			img.data = img.data + m_srcDevName + "/";
		}
		if(!"".equals(img.bucket)){
			img.data = img.data + img.bucket + "/";
		}
		img.data += img.displayName;
		File f = new File(img.data);
		File dir = f.getParentFile();
		if(dir != null && !dir.exists()){
			if(!dir.mkdirs()){
				throw new LocalException("can not create "+dir.getAbsolutePath());
			}
		}
		return f;
	}
	
	private void executeImgCmd(String cmdLine) throws LocalException, RemoteException, SocketDataTransferException{
		ImageStoreMgr.Image img = new ImageStoreMgr.Image();
		// The fields are a base64 file name, the modified time in seconds, the base64 original
		// path and the base64 bucket name.
		String[] imgInfo = cmdLine.substring("$img:".length()).split(",");
		String fileName = "";
		if(imgInfo.length > 0){
			fileName = Base64Decoder.decode(imgInfo[0], "utf-8");
		}
		if("".equals(fileName)){
			throw new LocalException("no file name.");
		}
		img.displayName = Util.formatFileName(fileName);
		if("".equals(img.displayName)){
			throw new LocalException("no display name.");
		}
		// An unparsable time is ignored, and it falls through to the current time below like any
		// zero or negative value.
		try{
			if(imgInfo.length > 1){
				img.dateModified = Integer.parseInt(imgInfo[1]);
			}
		}catch(NumberFormatException err){
		}
		if(img.dateModified <= 0){
			img.dateModified = (int)(System.currentTimeMillis() / 1000);
		}
		img.data = "";
		if(imgInfo.length > 2){
			img.data = Base64Decoder.decode(imgInfo[2], "utf-8");
		}
		img.bucket = "";
		if(imgInfo.length > 3){
			img.bucket = Base64Decoder.decode(imgInfo[3], "utf-8");
			img.bucket = Util.formatFileName(img.bucket);
		}
		File fdata;
		// The original path is reused only when the image comes from this same device and lies
		// inside the SD card dir. Its folder must also exist or be creatable; otherwise the
		// default layout is used.
		if("".equals(img.data) || !m_devId.equals(m_srcDevId)){
			fdata = defaultSaveFile(img);
		}else{
			fdata = new File(img.data);
			File fdataDir = fdata.getParentFile();
			if(!SyncRestoreVideoThread.isInsideDir(fdata, Util.getSDCardDir(m_context))){
				fdata = defaultSaveFile(img);
			}else if(fdataDir == null || !fdataDir.exists()){
				if(fdataDir == null || !fdataDir.mkdirs()){
					fdata = defaultSaveFile(img);
				}
			}
		}
		// "0" tells the sender to skip the data because the target already exists, and "1"
		// requests the transfer.
		if(fdata.exists()){
			sendCommand("0", "", true);
		}else{
			sendCommand("1", "", true);
			readFeedback("$file:");
			boolean isFileValid = false;
			BufferedOutputStream output = null;
			try{
				try{
					output = new BufferedOutputStream(new FileOutputStream(fdata));
				}catch(FileNotFoundException ferr){
					throw new LocalException("can not create "+fdata.getAbsolutePath(), ferr);
				}
				try{
					// Each "$block:n" line is followed by n raw bytes and acknowledged with "."; a
					// lone "." ends the file and is acknowledged with "$file:".
					while(true){
						String cmdl = readCommand();
						if(cmdl.equals(".")){
							output.flush();
							sendCommand("$file:", "", true);
							break;
						}else if(cmdl.startsWith("$block:")){
							int blockSize = Integer.parseInt(cmdl.substring("$block:".length()));
							if(m_buf == null || blockSize > m_buf.length){
								m_buf = new byte[blockSize];
							}
							readBytes(m_buf, blockSize);
							output.write(m_buf, 0, blockSize);
							sendCommand(".", "", true);
						}else{
							throw new LocalException("invalid command(.,$block:),"+cmdl);
						}
					}
				}catch(IOException werr){
					throw new LocalException("write "+fdata.getAbsolutePath()+" error.", werr);
				}
				isFileValid = true;
			}finally{
				if(output != null){
					try{
						output.close();
					}catch(IOException ioerr){}
				}
				// A partial file is deleted on any failure, because otherwise a retry would find
				// it existing and skip the transfer.
				if(!isFileValid){
					fdata.delete();
				}
			}
		}
		// This runs for existing files too, so an image that is on disk but not yet in the store
		// still gets a row.
		if(0 == ImageStoreMgr.isImageDataExists(m_context, img.data)){
			ImageStoreMgr.createImage(m_context, img);
		}
		sendCommand("$img:", "", true);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		String info;
		// The handshake must come first, with "$uid:" and then "$device:" in that order, before
		// any "$img:".
		info = readFeedback("$uid:");
		m_srcDevId = info.substring("$uid:".length());
		info = readFeedback("$device:");
		m_srcDevName = Base64Decoder.decode(info.substring("$device:".length()), "utf-8");
		// The device name becomes a folder in defaultSaveFile, so it is formatted as a file name.
		m_srcDevName = Util.formatFileName(m_srcDevName);
		while(true){
			String cmdLine = readCommand();
			if(cmdLine.startsWith("$bye:")){
				break;
			}else if(cmdLine.startsWith("$img:")){
				this.executeImgCmd(cmdLine);
			}else{
				throw new LocalException("invalid command:" + cmdLine);
			}
		}
	}

}
