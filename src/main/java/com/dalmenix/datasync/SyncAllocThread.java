/*
 * Turns a request URI into a new AbsSyncThread subclass that is not yet started and is bound to
 * the port the URI names. The caller starts it, and every constructor receives the same onEnd. The
 * scheme and port are checked first. The host is then compared with each fixed job name in turn,
 * and only the two music jobs also read the type parameter.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.net.Uri;

/**
 * Makes the thread of the job that a PC's URI names: datasync://<job>?port=<n>, plus type= for
 * music jobs and mms= for backupmms2.
 */
public final class SyncAllocThread {

	private static MusicStoreMgr.MUSIC_TYPE musicType(Uri uri) {
		// Exact, case-sensitive match; a missing or other value gives null, which makes both music
		// jobs return null.
		String type = uri.getQueryParameter("type");
		if ("music".equals(type))
			return MusicStoreMgr.MUSIC_TYPE.TYPE_MUSIC;
		if ("ringtone".equals(type))
			return MusicStoreMgr.MUSIC_TYPE.TYPE_RINGTONE;
		if ("alarm".equals(type))
			return MusicStoreMgr.MUSIC_TYPE.TYPE_ALARM;
		return null;
	}

	/** null for an unknown job, a missing or bad port or type. */
	public static AbsSyncThread getTargetThread(Context ctx, Uri uri, Runnable onEnd) {
		if (!"datasync".equals(uri.getScheme()) || uri.getHost() == null)
			return null;
		int port;
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing port and a
			// non-numeric one both return null here.
			port = Integer.parseInt(uri.getQueryParameter("port"));
		} catch (NumberFormatException e) {
			return null;
		}
		// Only 1 to 65535 are accepted; 0 would make ServerSocket pick a free port the PC could
		// not know.
		if (port <= 0 || port > 65535)
			return null;

		String job = uri.getHost();
		if ("deviceinfo".equals(job))
			return new SyncGetDeviceInfoThread(ctx, port, onEnd);
		if ("listfiles".equals(job))
			return new SyncListFilesThread(ctx, port, onEnd);
		if ("upload".equals(job))
			return new SyncFileUploadThread(ctx, port, onEnd);
		if ("download".equals(job))
			return new SyncFileDownloadThread(ctx, port, onEnd);
		if ("backupmms".equals(job))
			return new SyncBackupMMSThread(ctx, port, onEnd);
		if ("backupmms2".equals(job))
			return new SyncBackupMMSThreadV2(ctx, port, onEnd, "1".equals(uri.getQueryParameter("mms")));
		if ("backup3".equals(job))
			return new SyncBackupThreadV3(ctx, port, onEnd);
		if ("restoremms".equals(job))
			return new SyncRestoreMMSThread(ctx, port, onEnd);
		if ("restoremms2".equals(job))
			return new SyncRestoreMMSThreadV2(ctx, port, onEnd);
		if ("restorecontacts".equals(job))
			return new SyncRestoreContactsThread(ctx, port, onEnd);
		if ("restorecalendars".equals(job))
			return new SyncRestoreCalendarsThread(ctx, port, onEnd);
		if ("restorecalls".equals(job))
			return new SyncRestoreCallsThread(ctx, port, onEnd);
		if ("restorebookmarks".equals(job))
			return new SyncRestoreBookmarksThread(ctx, port, onEnd);
		if ("restoreimages".equals(job))
			return new SyncRestoreImagesThread(ctx, port, onEnd);
		if ("restorevideo".equals(job))
			return new SyncRestoreVideoThread(ctx, port, onEnd);
		if ("backupplaylists".equals(job))
			return new SyncBackupPlaylists(ctx, port, onEnd);
		if ("backupvideo".equals(job))
			return new SyncBackupVideoThread(ctx, port, onEnd);

		// Checked after all fixed jobs, so a bad or missing type rejects only restoremusic and
		// backupmusic.
		MusicStoreMgr.MUSIC_TYPE type = musicType(uri);
		if (type != null && "restoremusic".equals(job))
			return new SyncRestoreMusicThread(ctx, port, onEnd, type);
		if (type != null && "backupmusic".equals(job))
			return new SyncBackupMusicThread(ctx, port, onEnd, type);
		return null;
	}
}
