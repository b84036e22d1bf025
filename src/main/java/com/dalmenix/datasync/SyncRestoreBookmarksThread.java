/*
 * Restores browser bookmarks sent over the sync socket. process reads top-level commands, and each
 * "$batch:" runs handleBatchCommand. That method reads "$bookmark:" lines until "$end:", adds each
 * url not already bookmarked, then acknowledges with "$batch:". "$bye:" ends the session, and any
 * other command throws LocalException.
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import com.shcandroid.base64.Base64Decoder;

public class SyncRestoreBookmarksThread extends AbsSyncThread {

	public SyncRestoreBookmarksThread(Context context, int port, Runnable onEnd) {
		super(context, port, onEnd);
	}

	private void handleBatchCommand() throws LocalException, RemoteException, SocketDataTransferException{
		while(true){
			String cmdLine = readFeedback(new String[]{"$end:", "$bookmark:"});
			if(cmdLine.startsWith("$end:")){
				break;
			}
			// The payload is a base64 title and a base64 url separated by a comma; a missing field
			// stays empty.
			String[] info = cmdLine.substring("$bookmark:".length()).split(",");
			String title = "";
			if(info.length > 0){
				title = Base64Decoder.decode(info[0], "utf-8");
			}
			if("".equals(title)){
				title = "Unknown Title";
			}
			String url = "";
			if(info.length > 1){
				url = Base64Decoder.decode(info[1], "utf-8");
			}
			// An entry without a url is skipped silently, so nothing is written for it.
			if("".equals(url)){
				continue;
			}
			if("".equals(title)){
				title = url;
			}
			Cursor cs = null;
			try{
				// Only a row that is a bookmark (bookmark=1) with the same url counts as a
				// duplicate, so replaying a batch adds nothing twice; the url is bound as a
				// selection argument.
				cs = m_context.getContentResolver().query(Browser.BOOKMARKS_URI
						, new String[]{"_id"}
						, String.format("%s=1 and %s=?"
								, Browser.BookmarkColumns.BOOKMARK
								, Browser.BookmarkColumns.URL)
								, new String[]{url}, null);
				if(!cs.moveToFirst()){
					ContentValues vals = new ContentValues();
					vals.put(Browser.BookmarkColumns.TITLE, title);
					vals.put(Browser.BookmarkColumns.URL, url);
					vals.put(Browser.BookmarkColumns.BOOKMARK, 1);
					m_context.getContentResolver().insert(Browser.BOOKMARKS_URI, vals);
				}
			}finally{
				if(cs != null) cs.close();
			}
		}
		// The acknowledgement is sent only after the whole batch is stored.
		sendCommand("$batch:", "", true);
	}

	@Override
	protected void process() throws LocalException, RemoteException, SocketDataTransferException {
		while(true){
			String cmd = readCommand();
			if(cmd.startsWith("$batch:")){
				handleBatchCommand();
			}else if(cmd.startsWith("$bye:")){
				break;
			}else{
				throw new LocalException("invalid command " + cmd);
			}
		}
	}
}
