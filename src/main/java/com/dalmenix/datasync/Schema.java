/*
 * Finds out at runtime which columns the SMS and MMS content providers expose, so callers can
 * check for the seen and date_sent columns before using them. Each nested class queries its
 * provider with the projection "*" once and keeps the returned column names in a static set. Every
 * later check is answered from that set.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;

/** ************************************************************************************************
 * @description Schema, runtime discover the existence of some database fields.
 * 
 * **************************************************************************************************/
public final class Schema {	
	public static final class SmsSchema {
		private static HashSet<String> g_smsDbFields = null;
		
		/**
		 * Runs the query only while the set is null, so the column list is read once per process;
		 * a null cursor leaves an empty set, which makes every has...Field check return false.
		 */
		private static void initialCheckSmsDbFields(Context context) {
			if ( g_smsDbFields == null ) {
				Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/"), new String[] {"*"}, null, null, null);
				try {
					g_smsDbFields = new HashSet<String>();
					int count = cursor == null ? 0 : cursor.getColumnCount();
					for(int i = 0; i < count; i++) {
						g_smsDbFields.add(cursor.getColumnName(i));
						Log.i(Mms.class.getName(), "Found SMS DB Field:" + cursor.getColumnName(i));
					}	
				} finally {
					if ( cursor != null ) {
						cursor.close();
					}
				}
			}
		}
		public static boolean hasSeenField(Context context) {
			initialCheckSmsDbFields(context);
			// The init call must come first, since the set stays null until it runs.
			return g_smsDbFields.contains("seen");
		}
		public static boolean hasDateSentField(Context context) {
			initialCheckSmsDbFields(context);
			return g_smsDbFields.contains("date_sent");
		}
	}
	
	public static final class MmsSchema {
		private static HashSet<String> g_mmsDbFields = null;
		/**
		 * Same one-time lookup as the SMS version, run against the MMS provider and filling its
		 * own set.
		 */
		private static void initialCheckMmsDbFields(Context context) {
			if ( g_mmsDbFields == null ) {
				Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/"), new String[] {"*"}, null, null, null);
				try {
					g_mmsDbFields = new HashSet<String>();
					int count = cursor == null ? 0 : cursor.getColumnCount();
					for(int i = 0; i < count; i++) {
						g_mmsDbFields.add(cursor.getColumnName(i));
						Log.i(Mms.class.getName(), "Found MMS DB Field:" + cursor.getColumnName(i));
					}	
				} finally {
					if ( cursor != null ) {
						cursor.close();
					}
				}
			}
		}
		
		public static boolean hasSeenField(Context context) {
			initialCheckMmsDbFields(context);
			return g_mmsDbFields.contains("seen");
		}
		public static boolean hasDateSentField(Context context) {
			initialCheckMmsDbFields(context);
			return g_mmsDbFields.contains("date_sent");
		}
	};
}
