/*
 * Sends the device's video list to the peer. It sends the total count first, then $video: lines
 * grouped into batches of 100 framed by $batch: and $end:, and reads the peer's $batch: reply
 * after each batch. It ends with a final $end: and waits for $bye:. The cursor is closed in
 * finally on every path.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.database.Cursor;

import com.shcandroid.base64.Base64Encoder;

public class SyncBackupVideoThread extends AbsSyncThread {

	public SyncBackupVideoThread(Context context, int localPort,
			Runnable onReleaseCallback) {
		super(context, localPort, onReleaseCallback);
	}
	
	@Override
	protected void process() throws LocalException, RemoteException,
			SocketDataTransferException {
		
		Cursor cs = null;
		try {
			cs = VideoStoreMgr.queryVideos(m_context);
			int count = cs.getCount();
			
			// 发送总记录数
			sendCommand("$count:", String.valueOf(count), true);
			// With zero videos no batch is framed, so only the count and the final $end: are sent.
			if (count > 0) {
				// 准备发送一批数据
				sendCommand("$batch:", "", true);
				int batchCount = 0;
				
				// The batch break fires when batchCount is 100, 200, 300 and so on, so each batch
				// holds 100 videos.
				for(boolean hasItem = cs.moveToFirst(); hasItem; hasItem = cs.moveToNext()) {
					// 到达批次上限时结束当前批并开始新的一批
					if (batchCount > 0 && batchCount % 100 == 0) {
						// 一批数据发送完毕
						sendCommand("$end:", "", true);
						readFeedback("$batch:");
						
						// 准备发送一批数据
						sendCommand("$batch:", "", true);
					}
					VideoStoreMgr.Video video = VideoStoreMgr.videoFromCursor(cs);
					// Text fields are Base64-encoded, so commas inside names or paths cannot split
					// the comma-separated record.
					String data = String.format("%d,%s,%d,%s,%s,%s,%d", video._id,
							Base64Encoder.encode(video.displayName, "utf-8"),
							video.dateModified, 
							Base64Encoder.encode(video.thumbnail, "utf-8"),
							Base64Encoder.encode(video.data, "utf-8"),
							Base64Encoder.encode(video.bucket, "utf-8"),
							video.bucketId);
					sendCommand("$video:", data, false);
					batchCount++;
				}
				
				// 最后一批数据
				sendCommand("$end:", "", true);
				readFeedback("$batch:");
			}
			// 一切发送完毕
			sendCommand("$end:", "", true);
			readFeedback("$bye:");
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
	}
}
