/*
 * Serves directory browsing and deletion to the peer. "$path:<dir>" answers with one "$folder:" or
 * "$file:" line per child, carrying base64 UTF-8 path and name, size for files and modification
 * time in milliseconds, then "$end:". An empty path or "/" lists storage roots instead, taken from
 * a hidden platform API by reflection or, when that yields null, from writable subdirectories of
 * /mnt. "$del:<path>" deletes recursively and replies "$end:" with 1 or 0; "$bye:" ends the loop.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.util.Log;

import com.shcandroid.base64.Base64Encoder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SyncListFilesThread extends AbsSyncThread {
	
	public SyncListFilesThread(Context context, int port, Runnable notifyIfEnd) {
		super(context, port, notifyIfEnd);
	}

	/**
	 * Depth-first: children are deleted before their directory, and the first failure stops the
	 * walk, leaving the rest in place. A path that is neither file nor directory, such as a
	 * missing one, returns false.
	 */
	private static boolean deleteCascade(File f) {
		if (f.isFile())
			return f.delete();
		else if (f.isDirectory()) {
			File []files = f.listFiles();
			if (null != files) {
				for(File subf : files) {
					if (!deleteCascade(subf))
						return false;
				}
			}
			return f.delete();
		}
		return false;
	}
	
	/**
	 * Returns null when any reflection step fails, which the caller treats as the signal to fall
	 * back to /mnt.
	 */
	public File[] getSDCardPaths() {
		File[] external = null;
		try {
			// hidden API, reached through reflection
			Class<?> class_UserEnvironment = Class.forName("android.os.Environment$UserEnvironment");
			Method method_getExternalDirs = class_UserEnvironment.getMethod("getExternalDirs");
			Constructor<?> ueConstructor = class_UserEnvironment.getConstructor(int.class);
			Class<?> class_UserHandle = Class.forName("android.os.UserHandle");
			Method method_myUserId = class_UserHandle.getMethod("myUserId");
			// myUserId is static, so it is invoked with a null receiver; its result builds the
			// UserEnvironment whose external dirs are read.
			Object mUId = method_myUserId.invoke(null);
			external = (File[]) method_getExternalDirs.invoke(ueConstructor.newInstance(mUId));
		} catch(Exception e) {}
		return external;
	}

	@Override
	protected void process() throws LocalException, RemoteException,
    SocketDataTransferException {

		while(true) {
			// loop recv "$path:e:\book;
			// or "$bye:
			String cmdLine = readCommand();
			if (cmdLine.startsWith("$bye:")) {
				return;
			} else if (cmdLine.startsWith("$path:")) {
                cmdLine = cmdLine.substring(("$path:").length());
                                
                if ("".equals(cmdLine) || "/".equals(cmdLine) ) {
                	File []files = getSDCardPaths();

                	// Only a null result triggers the fallback; an empty array from the API lists
                	// no roots.
                	if (null == files) {
                		File f = new File("/mnt");
                		if (f.exists() && f.isDirectory()){
                			try {
                				File[] filesChild = f.listFiles();
                				if (filesChild != null) {
                					ArrayList<File> dirsOfWriteable = new ArrayList<File>();
                					for(File fChild : filesChild) {
                						// Only writable directories count as roots; plain files
                						// and read-only mounts are left out.
                						if (fChild.isDirectory() && fChild.canWrite())
                							dirsOfWriteable.add(fChild);
                					}
                					files = dirsOfWriteable.toArray(new File[0]);
                				}
                			} catch (SecurityException e) {
                				// file operation prohibited by permission restriction
                				// we skip it
                				Log.e(this.getClass().getName(),"",e);
                			} 
                		}
                	}
                	
                	// If /mnt is missing too, files stays null and the reply is just "$end:".
                	if (null != files ) {
                		for(File path: files) {
              				// $folder:base64(path,utf_8),base64(name,utf_8),last update time
              				sendCommand("$folder:", String.format("%s,%s,%d"
              						,Base64Encoder.encode(path.getAbsolutePath(),"utf-8")
              						,Base64Encoder.encode(path.getName(),"utf-8")
              						,path.lastModified())
              						,false);
                		}
                	}
                } else {
                	File source = new File(cmdLine); 
                	// A missing path or a plain file gives an empty listing, still closed by
                	// "$end:".
                	if (source.exists() && source.isDirectory()) {
                		try {
                			File[] filesChild = source.listFiles();
                			if (filesChild != null) {
                				for(File fChild : filesChild) {
                					// Children that are neither files nor directories are skipped.
                					if (fChild.isFile()) {
                						// $file:base64(path,utf_8),base64(name,utf_8),size,last update time(milliseconds)
                						sendCommand("$file:", String.format("%s,%s,%d,%d"
                								,Base64Encoder.encode(fChild.getAbsolutePath(),"utf-8")
                								,Base64Encoder.encode(fChild.getName(),"utf-8")
                								,fChild.length()
                								,fChild.lastModified())
                								, false);
                					} else if (fChild.isDirectory()) {
                						// $folder:base64(path,utf_8),base64(name,utf_8),last update time
                						sendCommand("$folder:", String.format("%s,%s,%d"
                								,Base64Encoder.encode(fChild.getAbsolutePath(),"utf-8")
                								,Base64Encoder.encode(fChild.getName(),"utf-8")
                								,fChild.lastModified())								
                								, false);
                					}
                				}
                			}
                		} catch (SecurityException e) {
                			// file operation prohibited by permission restriction
                			// we skip it
                			Log.e(this.getClass().getName(),"",e);
                		} 
                	}
                }
                // Every $path: request ends with "$end:", even when nothing was listed or a
                // SecurityException was logged.
                sendCommand("$end:", "", true);
			} else if (cmdLine.startsWith("$del:")) {
				String path = cmdLine.substring(("$del:").length());
                File file = new File(path);
                boolean bSuc = deleteCascade(file);
                // Replies "1" only if every file and directory under the path was removed.
                sendCommand("$end:",bSuc?"1":"0", true);
			} else 
				throw new LocalException("invalid command($bye:,$path:,$del:), " + cmdLine);
		}
	}
}
