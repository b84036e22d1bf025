/*
 * Caches contact groups lacking a system id as two maps, id to title and title to id, filled once
 * in the constructor. Lookups read only these maps; getGroupIdOrAdd inserts a missing title into
 * the contacts provider and records the new id in both maps.
 */
package com.dalmenix.datasync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.util.SparseArray;

import java.util.HashMap;

public class GroupMgr {
	private SparseArray<String> m_groupIdMap = new SparseArray<String>();
	private HashMap<String, Integer> m_groupNameMap = new HashMap<String, Integer>();
	
	private Context m_context; 
	
	public GroupMgr(Context context) {
		m_context = context;
		
		Cursor cs = null;
		
		try {
			cs = context.getContentResolver().query(
					Groups.CONTENT_URI
					, null
					, String.format("%s is null", Groups.SYSTEM_ID)
					, null
					, null);
			
			int gid;
			String title;
			
			// Duplicate titles keep every id in m_groupIdMap, but the name map holds only the last
			// such row's id.
			while ( cs.moveToNext() ) {
				gid = cs.getInt(cs.getColumnIndex(Groups._ID));
				title = cs.getString(cs.getColumnIndex(Groups.TITLE));
				
				m_groupIdMap.put(gid, title);
				m_groupNameMap.put(title, gid);
			}
				
		} finally {
			if ( cs != null ) {
				cs.close();
			}
		}
	}
	
	public String getGroupName(int groupId) {
		return m_groupIdMap.get(groupId, "");
	}
	
	public int getGroupId(String name) {
		Integer i = m_groupNameMap.get(name);
		// 0 means unknown; getGroupIdOrAdd treats any id of 0 or less as missing.
		return i == null ? 0 : i;
	}
	
	public int getGroupIdOrAdd(String groupName) throws Exception {
		
		if ( groupName == null || "".equals(groupName) ) {
			throw new Exception("group name is null");
		}			
				
		int gid = getGroupId(groupName);
		
		if ( gid <= 0 ) {
			ContentValues vals = new ContentValues();
			vals.put(Groups.TITLE, groupName);
			Uri uri = m_context.getContentResolver().insert(Groups.CONTENT_URI, vals);
			// The new row id is the URI's last segment, e.g. .../groups/42 gives 42.
			gid = (int)ContentUris.parseId(uri);
			m_groupIdMap.put(gid, groupName);
			m_groupNameMap.put(groupName, gid);
		}
		
		return gid;
	}
	
}
