/*
 * Writes contacts into the ContactsContract provider. insertContactBase() creates an account-less
 * raw contact with its name data row and returns the aggregate contact id the provider gave it.
 * The entity methods insert, update or delete single data rows by _id. delContact() and ungroup()
 * remove rows across every raw contact of one contact. An entity carries its columns in a
 * ContentValues, which the insert path fills with the new row's ids.
 */
package com.dalmenix.datasync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

/**
 * Writes contacts and their data rows through ContactsContract. Entity vals are data columns;
 * extVals are not written.
 */
public class ContactWriter {
	private Context m_context;
	private GroupMgr m_groupMgr;

	public ContactWriter(Context context) {
		m_context = context;
	}

	public GroupMgr getGroupMgr() {
		// Created on the first call and kept, so later callers get the same GroupMgr.
		if ( m_groupMgr == null ) {
			m_groupMgr = new GroupMgr(m_context);
		}
		return m_groupMgr;
	}

	private ContentResolver resolver() {
		return m_context.getContentResolver();
	}

	private long insert(Uri table, ContentValues vals) throws Exception {
		// A provider returns null from insert when it fails; that becomes an exception, otherwise
		// the new row id is parsed from the end of the returned URI.
		Uri uri = resolver().insert(table, vals);
		if ( uri == null ) {
			throw new Exception("can not insert into " + table);
		}
		return ContentUris.parseId(uri);
	}

	/* a raw contact (no account) with its name row; ent gets the new raw_contact_id and _id */
	public Contact insertContactBase(Contact.Entity ent) throws Exception {
		ContentValues raw = new ContentValues();
		// Null account type and name make a local raw contact tied to no sync account.
		raw.putNull(RawContacts.ACCOUNT_TYPE);
		raw.putNull(RawContacts.ACCOUNT_NAME);
		long rawContactId = insert(RawContacts.CONTENT_URI, raw);
		insertEntity(rawContactId, Contact.ENTITY_NAME, ent);
		String [] args = new String[] { String.valueOf(rawContactId) };

		// CONTACT_ID is read back only after the name row exists, since the provider fills it in;
		// the result pairs it with the raw contact id.
		Cursor cs = resolver().query(RawContacts.CONTENT_URI
				, new String[] { RawContacts.CONTACT_ID }
				, RawContacts._ID + "=?", args, null);
		try {
			// A missing row fails the whole call; the cursor is closed either way.
			if ( !cs.moveToFirst() ) {
				throw new Exception("raw contact " + rawContactId + " not found");
			}
			return new Contact(cs.getLong(0), rawContactId);
		} finally {
			cs.close();
		}
	}

	/* a data row of the entity type for the raw contact; ent gets the new _id */
	public void insertEntity(long rawContactId, int entType, Contact.Entity ent) throws Exception {
		String mimetype = Contact.EntityName(entType);
		// A copy without any old _id is sent, so the provider picks the new row id; only after the
		// insert succeeds are the raw contact id and new _id written back into ent.vals.
		ContentValues vals = new ContentValues(ent.vals);
		vals.remove(Data._ID);
		vals.put(Data.RAW_CONTACT_ID, rawContactId);
		vals.put(Data.MIMETYPE, mimetype);
		long id = insert(Data.CONTENT_URI, vals);
		ent.vals.put(Data.RAW_CONTACT_ID, rawContactId);
		ent.vals.put(Data._ID, id);
	}

	public void updateEntity(Contact.Entity ent) throws Exception {
		// _id and raw_contact_id are the row's key, so they are dropped from the copy; the update
		// changes content columns only, for the row whose id ent._id() returns.
		ContentValues vals = new ContentValues(ent.vals);
		vals.remove(Data._ID);
		vals.remove(Data.RAW_CONTACT_ID);
		resolver().update(Data.CONTENT_URI, vals, Data._ID + "=?"
				, new String[] { String.valueOf(ent._id()) });
	}

	public void delEntity(long id) throws Exception {
		resolver().delete(Data.CONTENT_URI, Data._ID + "=?", new String[] { String.valueOf(id) });
	}

	private ArrayList<Long> rawContactIds(long contactId) throws Exception {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor cs = resolver().query(RawContacts.CONTENT_URI
				, new String[] { RawContacts._ID }
				, RawContacts.CONTACT_ID + "=?"
				, new String[] { String.valueOf(contactId) }
				, null);
		try {
			while ( cs.moveToNext() ) {
				ids.add(cs.getLong(0));
			}
		} finally {
			cs.close();
		}
		return ids;
	}

	/* the contact, its raw contacts and their data rows */
	public void delContact(long contactId) throws Exception {
		String [] args = new String[] { String.valueOf(contactId) };
		// Deletes from the bottom up: each raw contact's data rows, then the raw contacts, then
		// the contact row; the raw ids are collected before anything is deleted.
		for ( long rawId : rawContactIds(contactId) ) {
			resolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?"
					, new String[] { String.valueOf(rawId) });
		}
		resolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", args);
		resolver().delete(Contacts.CONTENT_URI, Contacts._ID + "=?", args);
	}

	/* drops the group-membership rows of the contact's raw contacts */
	public void ungroup(long contactId) {
		// Errors are logged rather than thrown, so a failed ungroup does not stop the caller;
		// other data rows of the contact stay.
		try {
			for ( long rawId : rawContactIds(contactId) ) {
				resolver().delete(Data.CONTENT_URI
						, Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?"
						, new String[] { String.valueOf(rawId), GroupMembership.CONTENT_ITEM_TYPE });
			}
		} catch ( Exception e ) {
			Log.e(getClass().getName(), "", e);
		}
	}
}
