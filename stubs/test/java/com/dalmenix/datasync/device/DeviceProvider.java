/*
 * A plain stand-in for the phone's content providers (SMS/MMS, contacts, calendar, call log,
 * browser, media), for the tests and the start (DeviceRun). It is not part of the app.
 * One SQLite database with the phone's tables and the columns the app's code names.
 * -Ddevice.db=<file> makes it use that SQLite file (parts' content in <file>-parts/).
 */
package com.dalmenix.datasync.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceProvider extends ContentProvider {

	public static final String[] AUTHORITIES = { "sms", "mms", "mms-sms", "com.android.contacts",
			"com.android.calendar", "call_log", "browser", "media" };

	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS sms (" + ID + "thread_id INTEGER, address TEXT, date INTEGER,"
				+ " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " type INTEGER, subject TEXT, body TEXT, service_center TEXT)",
		"CREATE TABLE IF NOT EXISTS pdu (" + ID + "thread_id INTEGER, date INTEGER,"
				+ " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
				+ " seen INTEGER DEFAULT 0, sub TEXT, ct_t TEXT)",
		"CREATE TABLE IF NOT EXISTS addr (" + ID + "msg_id INTEGER, address TEXT, type INTEGER,"
				+ " charset INTEGER)",
		"CREATE TABLE IF NOT EXISTS part (" + ID + "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
				+ " name TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
		"CREATE TABLE IF NOT EXISTS threads (" + ID + "date INTEGER DEFAULT 0, recipient_ids TEXT)",
		"CREATE TABLE IF NOT EXISTS canonical_addresses (" + ID + "address TEXT)",
		"CREATE TABLE IF NOT EXISTS raw_contacts (" + ID + "contact_id INTEGER, account_name TEXT,"
				+ " account_type TEXT)",
		"CREATE TABLE IF NOT EXISTS contacts (" + ID + "name_raw_contact_id INTEGER)",
		"CREATE TABLE IF NOT EXISTS data (" + ID + "raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
				+ " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
				+ " data13 TEXT, data14 TEXT, data15 BLOB)",
		"CREATE TABLE IF NOT EXISTS groups (" + ID + "title TEXT, system_id TEXT)",
		"CREATE TABLE IF NOT EXISTS calendars (" + ID + "name TEXT)",
		"CREATE TABLE IF NOT EXISTS events (" + ID + "calendar_id INTEGER, dtstart INTEGER,"
				+ " dtend INTEGER, duration TEXT, eventTimezone TEXT, title TEXT, description TEXT,"
				+ " allDay INTEGER DEFAULT 0, rrule TEXT, hasAlarm INTEGER DEFAULT 0,"
				+ " deleted INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS reminders (" + ID + "event_id INTEGER, minutes INTEGER,"
				+ " method INTEGER)",
		"CREATE TABLE IF NOT EXISTS calls (" + ID + "number TEXT, date INTEGER, duration INTEGER,"
				+ " type INTEGER)",
		"CREATE TABLE IF NOT EXISTS bookmarks (" + ID + "title TEXT, url TEXT,"
				+ " bookmark INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS images (" + ID + "_data TEXT, _display_name TEXT, title TEXT,"
				+ " _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
				+ " bucket_id INTEGER, bucket_display_name TEXT)",
		"CREATE TABLE IF NOT EXISTS video (" + ID + "_data TEXT, _display_name TEXT, title TEXT,"
				+ " _size INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
				+ " datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT)",
		"CREATE TABLE IF NOT EXISTS audio (" + ID + "_data TEXT, _display_name TEXT, title TEXT,"
				+ " _size INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
				+ " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
				+ " is_alarm INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS audio_playlists (" + ID + "name TEXT, date_added INTEGER,"
				+ " date_modified INTEGER)",
		"CREATE TABLE IF NOT EXISTS audio_playlists_map (" + ID + "audio_id INTEGER,"
				+ " playlist_id INTEGER, play_order INTEGER)",
		// what a query of a playlist's members shows: the map row with its audio's title
		"CREATE VIEW IF NOT EXISTS playlist_members AS SELECT m.*, a.title AS title"
				+ " FROM audio_playlists_map m LEFT JOIN audio a ON a._id = m.audio_id",
		// a phone row with its contact's name: the name row's data1, else given + family name
		"CREATE VIEW IF NOT EXISTS phone_lookup AS SELECT r.contact_id AS _id, p.data1 AS number,"
				+ " " + norm("p.data1") + " AS normalized_number, (SELECT COALESCE(NULLIF(n.data1, ''),"
				+ " TRIM(IFNULL(n.data2, '') || ' ' || IFNULL(n.data3, ''))) FROM data n"
				+ " JOIN raw_contacts nr ON nr._id = n.raw_contact_id"
				+ " WHERE nr.contact_id = r.contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
				+ " ORDER BY n._id LIMIT 1) AS display_name"
				+ " FROM data p JOIN raw_contacts r ON r._id = p.raw_contact_id"
				+ " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'",
	};

	/*
	 * "<authority>/<path>" (numbers as #) to "<table> <column of each #>"; a path plus "/#" is
	 * also served, the number there being the _id.
	 */
	private static final Map<String, String> ROUTES = new HashMap<>();
	static {
		// sms/conversations and mms-sms/conversations read the plain threads table, without the
		// snippet and message count that Android's sms/conversations query returns.
		String[] r = {
			"sms", "sms", "sms/conversations", "threads",
			"mms", "pdu", "mms/#/addr", "addr msg_id", "mms/#/part", "part mid",
			"mms/addr", "addr", "mms/part", "part",
			"mms-sms/canonical-addresses", "canonical_addresses", "mms-sms/conversations", "threads",
			"com.android.contacts/raw_contacts", "raw_contacts",
			"com.android.contacts/contacts", "contacts",
			"com.android.contacts/data", "data", "com.android.contacts/groups", "groups",
			"com.android.calendar/calendars", "calendars", "com.android.calendar/events", "events",
			"com.android.calendar/reminders", "reminders",
			"call_log/calls", "calls", "browser/bookmarks", "bookmarks",
			"media/external/images/media", "images", "media/external/video/media", "video",
			"media/external/audio/media", "audio", "media/external/audio/playlists", "audio_playlists",
			"media/external/audio/playlists/#/members", "audio_playlists_map playlist_id",
		};
		for (int i = 0; i < r.length; i += 2) {
			ROUTES.put(r[i], r[i + 1]);
		}
	}

	/* the table queries read instead of the written one */
	private static final Map<String, String> QUERY_TABLE = Map.of("audio_playlists_map", "playlist_members");

	private SQLiteDatabase db;
	private File partsDir;

	/** Registers the provider for all its authorities in the running Robolectric test. */
	public static DeviceProvider register() {
		return Robolectric.setupContentProvider(DeviceProvider.class, String.join(";", AUTHORITIES));
	}

	/** The database, e.g. to prepare rows in a test. */
	public SQLiteDatabase getDatabase() {
		return db;
	}

	@Override
	public boolean onCreate() {
		String file = System.getProperty("device.db");
		if (file == null || file.isEmpty()) {
			db = SQLiteDatabase.create(null);
			partsDir = new File(getContext().getFilesDir(), "parts");
		} else {
			db = SQLiteDatabase.openOrCreateDatabase(new File(file).getAbsoluteFile(), null);
			partsDir = new File(new File(file).getAbsolutePath() + "-parts");
		}
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return true;
	}

	private static String norm(String sql) {
		return "REPLACE(REPLACE(REPLACE(REPLACE(" + sql + ", ' ', ''), '-', ''), '(', ''), ')', '')";
	}

	/* a uri's table, its where clause from the path's numbers, and those numbers as values */
	private static final class Route {
		String table;
		String where;
		ContentValues owner = new ContentValues();
	}

	private static Route route(Uri uri) {
		Route r = new Route();
		List<String> segs = uri.getPathSegments();
		if ("com.android.contacts".equals(uri.getAuthority()) && segs.size() == 2
				&& "phone_lookup".equals(segs.get(0))) {
			r.table = "phone_lookup";
			// Only numbers equal after dropping spaces, hyphens and parentheses match here, so
			// "(555) 010-0" finds "5550100"; Android's PhoneLookup compares numbers loosely and
			// can match numbers this exact comparison misses.
			r.where = "normalized_number = " + DatabaseUtils.sqlEscapeString(
					segs.get(1).replaceAll("[ ()-]", ""));
			return r;
		}
		StringBuilder key = new StringBuilder(String.valueOf(uri.getAuthority()));
		List<Long> nums = new ArrayList<>();
		for (String s : segs) {
			boolean num = s.matches("-?\\d+");
			key.append('/').append(num ? "#" : s);
			if (num) {
				nums.add(Long.parseLong(s));
			}
		}
		String k = key.toString();
		String spec = ROUTES.get(k);
		if (spec == null && k.endsWith("/#") && ROUTES.containsKey(k.substring(0, k.length() - 2))) {
			spec = ROUTES.get(k.substring(0, k.length() - 2)) + " _id";
		}
		if (spec == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] p = spec.split(" ");
		r.table = p[0];
		for (int i = 1; i < p.length; i++) {
			r.owner.put(p[i], nums.get(i - 1));
			r.where = (r.where == null ? "" : r.where + " AND ") + p[i] + " = " + nums.get(i - 1);
		}
		return r;
	}

	private static String where(Route r, String selection) {
		if (selection == null || selection.isEmpty()) {
			return r.where;
		}
		return r.where == null ? selection : r.where + " AND (" + selection + ")";
	}

	/* for writes to a table read through a view: the rows of the view the where clause picks */
	private static String writeWhere(Route r, String selection) {
		String w = where(r, selection);
		String view = QUERY_TABLE.get(r.table);
		return view == null || w == null ? w : "_id IN (SELECT _id FROM " + view + " WHERE " + w + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Route r = route(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(QUERY_TABLE.getOrDefault(r.table, r.table));
		// No default order is applied, so a null sortOrder leaves rows in SQLite's order, whereas
		// Android's SMS provider sorts by date descending when none is given.
		return qb.query(db, projection, where(r, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Route r = route(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.putAll(r.owner);
		// Values are stored as given: an sms row without thread_id or date keeps them null,
		// whereas Android's SMS provider fills in a thread for the address and the current time.
		long id = db.insertOrThrow(r.table, null, v);
		// Each raw contact always gets a contact of its own here; Android's aggregation can
		// instead join raw contacts that look alike into one contact.
		if (r.table.equals("raw_contacts") && !v.containsKey("contact_id")) {
			// a new raw contact gets a contact of its own, as the phone's aggregation does
			ContentValues c = new ContentValues();
			c.put("name_raw_contact_id", id);
			long contactId = db.insertOrThrow("contacts", null, c);
			db.execSQL("UPDATE raw_contacts SET contact_id = " + contactId + " WHERE _id = " + id);
		}
		if (r.table.equals("part") && !v.containsKey("_data")
				&& !"text/plain".equals(v.getAsString("ct")) && !"application/smil".equals(v.getAsString("ct"))) {
			// a part's content is a file of the provider, as on a phone (text parts keep theirs in text)
			File f = new File(partsDir, String.valueOf(id));
			try {
				partsDir.mkdirs();
				f.createNewFile();
			} catch (IOException e) {
				throw new IllegalStateException("can not create " + f, e);
			}
			db.execSQL("UPDATE part SET _data = ? WHERE _id = " + id, new Object[] { f.getPath() });
		}
		String base = r.table.equals("part") || r.table.equals("addr")
				? "content://mms/" + r.table
				: uri.buildUpon().clearQuery().build().toString().replaceAll("/+$", "");
		return Uri.parse(base + "/" + id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route r = route(uri);
		return db.update(r.table, values, writeWhere(r, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route r = route(uri);
		// Only the matching rows of this one table go: deleting an sms or a raw contact leaves its
		// threads, contacts and data rows, which Android's providers update or remove along with
		// it.
		return db.delete(r.table, writeWhere(r, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Route r = route(uri);
		String path = null;
		try (Cursor c = db.query(r.table, new String[] { "_data" }, r.where, null, null, null, null)) {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} catch (RuntimeException e) {
			throw new FileNotFoundException("no file for " + uri + ": " + e);
		}
		if (path == null || r.where == null) {
			throw new FileNotFoundException("no file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// Always null, whereas Android's providers report a MIME type for the uris they serve.
		return null;
	}
}
