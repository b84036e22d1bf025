package com.dalmenix.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/** ************************************************************************************************
 * @description PlaylistMgr, PlaylistMgr is responsible to query, create, update, delete PlayList Item
 * 
 * **************************************************************************************************/
public final class PlaylistMgr {
	public static class Playlist {
		public long _id;
		public String name = "";
	}
	
	public static Playlist playlistFromCursor(Cursor cs) {
		Playlist pl = new Playlist();
		pl._id = cs.getLong(cs.getColumnIndex(MediaStore.Audio.Playlists._ID));
		pl.name = cs.getString(cs.getColumnIndex(MediaStore.Audio.Playlists.NAME));
		return pl;
	}
	
	/**
	 * @description Query the PLaylist MediaStore 
	 * 
	 * @param Context context
	 * @return Cursor 
	 * @throws LocalException
	 */
	public static Cursor queryPlaylists(Context context) throws AbsSyncThread.LocalException {
		// Caller owns and must close the returned cursor; rows come in ascending _id order.
		try {
			return context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATE_MODIFIED},
								null, null, MediaStore.Audio.Playlists._ID + " asc");
		} catch (Exception ex) {
			throw new AbsSyncThread.LocalException("PlaylistMgr::queryPlaylists error.", ex);
		}
	}
	
	/**
	 * @description Query The Members of a Playlist
	 * 
	 * @param Context context
	 * @param long playlistId specify which Playlist
	 * @return Cursor members  result
	 * @throws LocalException
	 */
	public static Cursor queryPlaylistMembers(Context context, long playlistId) throws AbsSyncThread.LocalException {
		// Builds playlists/<id>/members and sorts by PLAY_ORDER, which savePlist relies on to
		// compare titles in sequence.
		try {
			Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			uri = Uri.withAppendedPath(uri, String.valueOf( playlistId ));
			uri = Uri.withAppendedPath(uri, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
			return context.getContentResolver().query(uri, 
					new String[] {MediaStore.Audio.Playlists.Members._ID,
						MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
						MediaStore.Audio.Playlists.Members.TITLE,
						MediaStore.Audio.Playlists.Members.PLAY_ORDER
								}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " asc");
		} catch (Exception ex) {
			throw new AbsSyncThread.LocalException("PlaylistMgr::queryPlaylistMembers error.", ex);
		}
	}
	
	/**
	 * @description key method to save a playlist
	 * 
	 * @param Context context
	 * @param Playlist pl, specify the playlist name
	 * @param String[] members, specify the audio resource titles added to the playlist
	 * @return void
	 * @throws LocalException
	 */
	public static void savePlist(Context context, Playlist pl, String[] members) throws AbsSyncThread.LocalException {
		long oldPlaylistId = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					new String[] {MediaStore.Audio.Playlists._ID},
							MediaStore.Audio.Playlists.NAME + "=?", new String[] {pl.name}, null);
			oldPlaylistId = cursor.moveToNext() ? cursor.getLong(0) : 0;
		} catch (Exception ex) {
			throw new AbsSyncThread.LocalException("PlaylistMgr::savePlist error.", ex);
		} finally {
			if ( cursor != null ) {
				cursor.close();
				cursor = null;
			}
		}
		
		if ( oldPlaylistId > 0 ) {
			//We have to check to see if this oldPlaylistId contains the music you want to save (by titles).
			boolean isDiff = false;
			try {
				cursor = queryPlaylistMembers(context, oldPlaylistId);
				// Equal counts are checked first, so members[index++] cannot run past the array
				// while walking the cursor.
				if ( cursor.getCount() == members.length ) {
					int index = 0;
					while ( cursor.moveToNext() ) {
						// Titles must match exactly and in play order; a null entry in members
						// throws here and is rethrown as LocalException.
						if ( !members[index++].equals(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE))) ) {
							isDiff = true;
							break;
						}
					}
				} else {
					isDiff = true;
				}
			} catch (Exception ex) {
				throw new AbsSyncThread.LocalException("PlaylistMgr::savePlist error.", ex);
			} finally {
				if ( cursor != null ) {
					cursor.close();
					cursor = null;
				}
			}
			if ( !isDiff ) {
				Log.d(PlaylistMgr.class.getName(), pl.name + " exists.");
				return;
			}
		}
		
		//At this point, the playlist doesn't exist, or the playlist's members have been changed.
		ContentValues cv = new ContentValues();
		Uri uriPlaylist;
		
		cv.put(MediaStore.Audio.Playlists.NAME, pl.name);
		// This insert is outside any try, so a provider exception reaches the caller unwrapped.
		uriPlaylist = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
		
		if ( uriPlaylist != null ) {
			//OK, Playlist has been inserted.
			long audioId;
			Uri uri = Uri.withAppendedPath(uriPlaylist, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
			// playOrder only advances for titles that are found, so orders stay gapless: titles A,
			// unknown, C get orders 1 and 2.
			int playOrder = 1;
			for ( String title : members ) {
				audioId = MusicStoreMgr.getAudioId(context, title);
				//if the music exists in the db.
				if ( audioId > 0 ) {
					cv = new ContentValues();
					cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
					cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder++);
					
					// Rolls back the new playlist's members and the playlist row; the old playlist
					// is not touched.
					if ( context.getContentResolver().insert(uri, cv) == null ) {
						context.getContentResolver().delete(uri, null, null);
						context.getContentResolver().delete(uriPlaylist, null, null);
						throw new AbsSyncThread.LocalException(String.format("PlaylistMgr::savePlist, insert playlist %s member error.", pl.name));
					}
				}
			}
			// Runs only after every member was added, deleting the old playlist row and then its
			// members directory.
			if ( oldPlaylistId > 0 ) {
				uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, String.valueOf(oldPlaylistId));
				context.getContentResolver().delete(uri, null, null);
				uri = Uri.withAppendedPath(uri, MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
				context.getContentResolver().delete(uri, null, null);
			}
		} else {
			throw new AbsSyncThread.LocalException("PlaylistMgr::savePlist, create playlist failed.");
		}
	}
	
	/**
	 * @description get the total number of playlist items
	 * 
	 * @param Context context
	 * @return long, total number of Playlist items
	 * @throws LocalException
	 */
	public static long getTotal(Context context) throws AbsSyncThread.LocalException {
		long total = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
					   new String[] {MediaStore.Audio.Playlists._ID}, null, null, null);
			total = cursor != null ? cursor.getCount() : 0;
		} catch (Exception ex) {
			throw new AbsSyncThread.LocalException("PlaylistMgr::getTotal error.", ex);
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
		return total;
	}
}
