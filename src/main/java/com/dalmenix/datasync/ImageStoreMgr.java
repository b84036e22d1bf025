/*
 * Wraps the MediaStore external images table: queryImages returns every image newest first for
 * imageFromCursor to turn into Image records, isImageDataExists finds a row by file path,
 * createImage inserts a row for a file and getTotal counts rows. Provider errors are logged and
 * rethrown as LocalException.
 */
package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.dalmenix.datasync.AbsSyncThread.LocalException;

import java.io.File;

public final class ImageStoreMgr {
	
	public static class Image {
		long _id;   // internal _id
		String displayName; // file name
		long bucketId;  // bucket is folder
		String bucket;
		String data; // file path
		String thumbnail;
		/**
		 * Seconds since the epoch, the unit of MediaStore's DATE_MODIFIED column.
		 */
		int dateModified;
		
		/**
		 * Strings start empty rather than null; bucketId and dateModified start at 0.
		 */
		public Image() {
			_id = 0;
			displayName = "";
			data = "";
			thumbnail = "";
			bucket = "";
		}

	}
	
	public static Image imageFromCursor(Cursor cs) {
		Image img = new Image();
		
		img._id = 
				cs.getLong(cs.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		img.displayName = 
				cs.getString(cs.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
		// DATE_TAKEN is in milliseconds, so 5000 becomes 5; a taken date of 0 or less falls back
		// to DATE_MODIFIED.
		img.dateModified = 
				(int)(cs.getLong(cs.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN))/1000);
		if ( img.dateModified <= 0 ) {
			img.dateModified = 
					cs.getInt(cs.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
		}
		img.data = 
				cs.getString(cs.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
		// No separate thumbnail is looked up; the file path stands in for it.
		img.thumbnail = img.data;
		img.bucketId = 
				cs.getLong(cs.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
		img.bucket = 
				cs.getString(cs.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		
		return img;
	}

	public static Cursor queryImages(Context ctx) throws LocalException {
		
		try {
			Cursor cs = ctx.getContentResolver().query(
	                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI
	                , null
	                , null, null
	                , MediaStore.Images.ImageColumns.DATE_TAKEN+" desc" );
			// A null cursor means the library could not be read; the message tells the user what
			// to check.
			if ( cs == null ) {
				throw new LocalException("Failed to load Media Libarary."
						+ " Please choose Charge Only mode if you connect your Android via USB."
						+ "  Also make sure your SDcard available on Android if you have one.");
			}
			return cs;
		} catch ( LocalException e ) {
			throw e;
		} catch ( Exception e ) {
			Log.e(ImageStoreMgr.class.getName(), "", e);
			throw new LocalException("ImageStoreMgr::queryImages error.", e);
		}

	}
	
	public static long isImageDataExists(Context ctx, String data) throws LocalException {
		
		Cursor cs = null;
		
		try {
			cs = ctx.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					,new String[]{MediaStore.Images.ImageColumns._ID}
					,MediaStore.Images.ImageColumns.DATA+"=?"
					,new String[]{data}
					,null
					);
			
			// Gives the matching row's _id, or 0 when no row has this path.
			return cs.moveToFirst() ? cs.getLong(0) : 0;
			
		} catch ( Exception e ) {
			Log.e(ImageStoreMgr.class.getName(), "", e);
			throw new LocalException("ImageStoreMgr::isImageDataExists error.", e);
		} finally {
			if ( cs != null ) {
				cs.close();
			}
		}
		
	}
	
	public static void createImage(Context ctx, Image img) throws LocalException {
		
		ContentValues vals = new ContentValues();

		vals.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, img.displayName);
		vals.put(MediaStore.Images.ImageColumns.TITLE 
				, Util.getFileNameWithoutExt(img.displayName, "Unknown"));
		vals.put(MediaStore.Images.ImageColumns.DATA, img.data);
		// The bucket name is the parent folder's name, e.g. /sdcard/DCIM/a.jpg gives DCIM.
		vals.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
				, new File(img.data).getParentFile().getName());
		
		// Dates are written only when positive, with added and modified set to the same value;
		// otherwise both columns are left out of the insert.
		if ( img.dateModified > 0 ) {
			vals.put(MediaStore.Images.ImageColumns.DATE_MODIFIED
					, img.dateModified);
			vals.put(MediaStore.Images.ImageColumns.DATE_ADDED
					, img.dateModified);
		}
		
		try {
			ctx.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
		} catch ( Exception e ) {
			Log.e(ImageStoreMgr.class.getName(), "", e);
			throw new LocalException("ImageStoreMgr::createImage error.", e);
		}
		
	}

	public static long getTotal(Context ctx) throws LocalException {

		Cursor cs = null;

		try {
			// The projection text plus the trailing -- make the provider run select count(*) from
			// images, commenting out the rest of its generated statement, so one row holds the
			// count.
			cs = ctx.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { "count(*) from images --" }, null, null, null);

			return cs.moveToNext() ? cs.getLong(0) : 0;

		} catch (Exception e) {
			Log.e(ImageStoreMgr.class.getName(), "", e);
			throw new LocalException("", e);
		} finally {
			if (cs != null) {
				cs.close();
			}
		}

	}
	
}
