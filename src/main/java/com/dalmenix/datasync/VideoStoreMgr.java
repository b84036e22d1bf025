/*
 * Wraps MediaStore video queries and inserts for the sync threads. Video is a plain record, filled
 * either from a media store cursor or from sync commands. isVideoDataExists and createVideo work
 * together so that a restored file is registered only when its path is not yet indexed. Content
 * resolver failures are logged and rethrown as LocalException.
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public final class VideoStoreMgr {
	public static class Video {
		long _id;
		long bucketId;
		String displayName = "";
		/**
		 * Seconds since the epoch, matching DATE_MODIFIED.
		 */
		int dateModified;		
		/**
		 * Absolute file path, the media store DATA column.
		 */
		String data = "";
		String thumbnail = "";
		String bucket = "";
	}	
	
	public static Video videoFromCursor(Cursor cs) {
		Video video = new Video();
				
		video._id = cs.getLong(cs.getColumnIndex(MediaStore.Video.Media._ID));
		video.displayName = cs.getString(cs.getColumnIndex(
				MediaStore.Video.Media.DISPLAY_NAME));								
		// DATE_TAKEN is in milliseconds and is cut to seconds. When that gives zero or less, the
		// DATE_MODIFIED value, already in seconds, is used instead.
		video.dateModified = (int)(cs.getLong(cs.getColumnIndex(
				MediaStore.Video.Media.DATE_TAKEN)) / 1000);
		if (video.dateModified <= 0)
			video.dateModified = cs.getInt(cs.getColumnIndex(
					MediaStore.Video.Media.DATE_MODIFIED));			
		video.data = cs.getString(cs.getColumnIndex(
				MediaStore.Video.Media.DATA));
		// The thumbnail source is the video file path itself.
		video.thumbnail = video.data;
		video.bucketId = cs.getLong(cs.getColumnIndex(
				MediaStore.Video.Media.BUCKET_ID));
		video.bucket = cs.getString(cs.getColumnIndex(
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME));		
		
		return video;
	} // end VideoStoreMgr::videoFromCursor
	
	/**
	 * Returns every external video, newest taken first; the caller owns the cursor and must close
	 * it.
	 */
	public static Cursor queryVideos(Context ctx) throws AbsSyncThread.LocalException {
		try {
			return ctx.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					null,
					null, 
					null, 
					MediaStore.Video.Media.DATE_TAKEN + " desc");
		}
		catch (Exception e) {
			Log.e(VideoStoreMgr.class.getName(), "", e);
			
			throw new AbsSyncThread.LocalException("VideoStoreMgr::getVideoList error.", e);
		}
	}
	
	/**
	 * Returns the _ID of the row whose DATA equals the path, or 0 when none matches; the cursor is
	 * closed on every path out.
	 */
	public static long isVideoDataExists(Context ctx, String data) throws AbsSyncThread.LocalException {
		Cursor cs = null;
		try {
			cs = ctx.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					new String[]{MediaStore.Video.Media._ID},
					MediaStore.Video.Media.DATA + "=?", 
					new String[]{data}, 
					null);
			
			if (cs.moveToFirst())
				return cs.getLong(0);
			else return 0;
		}
		catch (Exception e) {
			Log.e(VideoStoreMgr.class.getName(), "", e);
			
			throw new AbsSyncThread.LocalException("VideoStoreMgr::isVideoDataExists error.", e);
		}
		finally {			
			if (cs != null) cs.close();
		}
	} // end VideoStoreMgr::isVideoDataExists 
	
	public static void createVideo(Context ctx, Video vi) throws AbsSyncThread.LocalException {
		ContentValues values = new ContentValues(); 
		values.put(MediaStore.Video.Media.DISPLAY_NAME, vi.displayName);
		values.put(MediaStore.Video.VideoColumns.TITLE, 
				Util.getFileNameWithoutExt(vi.displayName, "Unknown"));
		values.put(MediaStore.Video.Media.DATA, vi.data);
		
		File f = new File(vi.data);
		// The bucket display name comes from the parent folder name, e.g. "Camera" for
		// ".../Camera/a.mp4".
		values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
		
		// Modified and added dates both get the same value, and only when it is positive.
		if (vi.dateModified > 0) {
			values.put(MediaStore.Video.Media.DATE_MODIFIED, vi.dateModified);
			values.put(MediaStore.Video.Media.DATE_ADDED, vi.dateModified);
		}

		try {
			ctx.getContentResolver().insert(          
	                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}
		catch (Exception e) {
			Log.e(VideoStoreMgr.class.getName(), "", e);
			
			throw new AbsSyncThread.LocalException("VideoStoreMgr::createVideo error.", e);
		}
	} // end VideoStoreMgr::createVideo
	
	/**
	 * Returns the value in the first column of the first row, or 0 when the query yields no row;
	 * the cursor is closed in every case.
	 */
	public static long getTotal(Context ctx) throws AbsSyncThread.LocalException {
		Cursor cs = null;
		try {
			cs = ctx.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					new String[]{"count(*) from video --"},
					null, 
					null, 
					null);			
			if (cs.moveToNext())
				return cs.getLong(0);
			else return 0;
		}
		catch (Exception e) {
			Log.e(VideoStoreMgr.class.getName(), "", e);
			
			throw new AbsSyncThread.LocalException("VideoStoreMgr::getTotal error.", e);
		}
		finally {			
			if (cs != null) cs.close();
		}
	} // end VideoStoreMgr::getTotal
}
