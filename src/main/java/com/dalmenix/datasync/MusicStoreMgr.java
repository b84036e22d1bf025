/*
 * Wraps queries, inserts and updates against the external MediaStore audio table, logging any
 * failure and rethrowing it as AbsSyncThread.LocalException. The MUSIC_TYPE value picks which of
 * the is_music, is_ringtone or is_alarm flags a query filters on, or which flag an insert or
 * update sets to 1. queryMusic returns a cursor whose columns match what musicFromCursor reads, so
 * the two are used as a pair. isMusicDataExists, checkMusicType and createMusic look up, flag or
 * add a row by file path, and getAudioId maps a title to an _id for PlaylistMgr.savePlist.
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/** ************************************************************************************************
 * @description MusicStoreMgr, MusicStoreMgr is responsible to query, create, update MediaStore Audio Item
 * 
 * **************************************************************************************************/
public final class MusicStoreMgr {
	public enum MUSIC_TYPE {
		TYPE_MUSIC,
		TYPE_RINGTONE,
		TYPE_ALARM,
	}
	
	/**
	 * Snapshot of one audio row; secs holds the duration in whole seconds and dateModified holds
	 * the store's DATE_MODIFIED value as read.
	 */
	public static class Music {
		long _id;
		String displayName = "";
		String data = "";
		int dateModified;
		long size;
		int secs;
	}

	/**
	 * Reads the current row of a cursor that must carry the six columns queryMusic projects; a
	 * missing column makes getColumnIndex return -1 and the read fail. The stored duration is in
	 * milliseconds and integer division truncates it, so 185900 becomes 185 secs.
	 */
	public static Music musicFromCursor(Cursor cs) {
		Music music = new Music();
		music._id = cs.getLong(cs.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
		music.displayName = cs.getString(cs.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
		music.dateModified = cs.getInt(cs.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED));
		music.data = cs.getString(cs.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
		music.size = cs.getLong(cs.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
		music.secs = cs.getInt(cs.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)) / 1000;
		return music;
	}

	public static Cursor queryMusic(Context context, MUSIC_TYPE type) throws AbsSyncThread.LocalException {
		try {
			// The fallback matches every row, but each MUSIC_TYPE constant replaces it; a null
			// type throws from the switch and is reported as LocalException.
			String condition = "1=1";
			switch ( type ) {
			case TYPE_MUSIC:
				condition = "is_music=1";
				break;
			case TYPE_RINGTONE:
				condition = "is_ringtone=1";
				break;
			case TYPE_ALARM:
				condition = "is_alarm=1";
				break;
			}
			
			// Rows come back newest first by DATE_MODIFIED, and the caller owns the returned
			// cursor and must close it.
			return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DISPLAY_NAME, 
						MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.DATA,
						MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DURATION}, 
						condition, null, MediaStore.Audio.AudioColumns.DATE_MODIFIED + " desc");
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::queryMusic error.", ex);
		}
	}
	
	/**
	 * Returns the _id of the first row whose DATA equals data, or 0 when none does.
	 */
	public static long isMusicDataExists(Context context, String data) throws AbsSyncThread.LocalException {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?" , 
					new String[] {data}, null);
			// Only the first match counts when several rows share the path; the finally block
			// closes the cursor on every path, including this return.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::isMusicDataExists error.", ex);
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Sets only the flag for the given type to 1 on the row with this _id and leaves the other
	 * flags as they are; an _id with no row updates nothing and raises no error.
	 */
	public static void checkMusicType(Context context, long _id, MUSIC_TYPE type) throws AbsSyncThread.LocalException {
		try {
			ContentValues cv = new ContentValues();
			switch ( type ) {
			case TYPE_MUSIC:
				cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
				break;
			case TYPE_RINGTONE:
				cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
				break;
			case TYPE_ALARM:
				cv.put(MediaStore.Audio.Media.IS_ALARM, 1);
				break;
			}
			context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv, MediaStore.Audio.Media._ID + "=" + String.valueOf(_id), null);
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::checkMusicType error.", ex);
		}
	}
	
	/**
	 * The retriever is created on the first createMusic call and reused by every later call, so it
	 * is static state shared by all of them.
	 */
	private static MediaMetadataRetriever mmr = null;
	
	public static void createMusic(Context context, Music mu, MUSIC_TYPE type) throws AbsSyncThread.LocalException {
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, mu.displayName);
		// TITLE comes from the display name via Util.getFileNameWithoutExt, with "Unknown" passed
		// as its fallback; getAudioId later matches rows on this TITLE.
		cv.put(MediaStore.Audio.AudioColumns.TITLE, Util.getFileNameWithoutExt(mu.displayName ,"Unknown"));
		
		switch ( type ) {
		case TYPE_MUSIC:
			cv.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
			break;
		case TYPE_RINGTONE:
			cv.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
			break;
		case TYPE_ALARM:
			cv.put(MediaStore.Audio.AudioColumns.IS_ALARM, 1);
			break;
		}		
		cv.put(MediaStore.Audio.AudioColumns.DATA, mu.data);
		// File.lastModified is in milliseconds and both date columns take seconds, so
		// 1700000000123 becomes 1700000000; a missing file gives 0 for both dates and for SIZE.
		File file = new File(mu.data);
		cv.put(MediaStore.Audio.AudioColumns.DATE_ADDED, file.lastModified() / 1000);
		cv.put(MediaStore.Audio.AudioColumns.DATE_MODIFIED, file.lastModified() / 1000);
		cv.put(MediaStore.Audio.AudioColumns.SIZE, file.length());
		
		// Get the duration
		try {
			if ( mmr == null ) {
				mmr = new MediaMetadataRetriever();
			}
			// Any failure here, including a null or non-numeric duration string, is only logged,
			// so the row is still inserted without DURATION.
			mmr.setDataSource(mu.data);
			cv.put(MediaStore.Audio.AudioColumns.DURATION, Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
		}
		
		try {
			// Only an exception from insert reaches the caller; the returned Uri is not used.
			context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::createMusic error.", ex);
		}
	}
	
	/**
	 * Returns the _id of the first row whose TITLE equals title, or 0 when none does; savePlist
	 * treats 0 as a missing track and skips it.
	 */
	public static long getAudioId(Context context, String title) throws AbsSyncThread.LocalException {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?" , 
					new String[] {title}, null);
			return cursor.moveToNext() ? cursor.getLong(0) : 0;
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::getAudioId error.", ex);
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
	}

	public static long getTotal(Context context, MUSIC_TYPE type) throws AbsSyncThread.LocalException {
		long total = 0;
		Cursor cursor = null;
		try {
			String condition = "1=1";
			switch ( type ) {
			case TYPE_MUSIC:
				condition = "is_music=1";
				break;
			case TYPE_RINGTONE:
				condition = "is_ringtone=1";
				break;
			case TYPE_ALARM:
				condition = "is_alarm=1";
				break;
			}
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					   new String[] {MediaStore.Audio.Media._ID}, condition, null, null);
			// The total is the row count of an _id-only query under the same flag filter
			// queryMusic uses; a null cursor counts as 0.
			total = cursor != null ? cursor.getCount() : 0;
		} catch (Exception ex) {
			Log.e(MusicStoreMgr.class.getName(), "", ex);
			throw new AbsSyncThread.LocalException("MusicStoreMgr::getTotal error.", ex);
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
		return total;
	}
}
