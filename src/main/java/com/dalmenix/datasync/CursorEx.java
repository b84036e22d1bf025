package com.dalmenix.datasync;

import android.database.Cursor;

/**
 * Reads a cursor's columns by name; a column the provider lacks, or a null value, gives 0 or "".
 */
public class CursorEx {
	private Cursor m_cursor;

	private CursorEx(Cursor cursor) {
		m_cursor = cursor;
	}

	public static CursorEx FromCursor(Cursor cursor) {
		return cursor == null ? null : new CursorEx(cursor);
	}

	public Cursor getCursor() {
		return m_cursor;
	}

	public long getLong(String column) {
		int i = m_cursor.getColumnIndex(column);
		return i < 0 || m_cursor.isNull(i) ? 0 : m_cursor.getLong(i);
	}

	public int getInt(String column) {
		int i = m_cursor.getColumnIndex(column);
		return i < 0 || m_cursor.isNull(i) ? 0 : m_cursor.getInt(i);
	}

	public String getString(String column) {
		int i = m_cursor.getColumnIndex(column);
		String s = i < 0 ? null : m_cursor.getString(i);
		return s == null ? "" : s;
	}
}
