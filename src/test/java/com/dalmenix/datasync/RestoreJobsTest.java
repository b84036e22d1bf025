/*
 * Runs the restore jobs for contacts, calendars, call log and bookmarks, each driven by PcPeer
 * sending batches and checked by querying the database that DeviceProvider registers. job starts a
 * job and writes its opening lines, and idMap turns the phone's reply into the set of id pairs it
 * assigned. The last test checks the readers that turn stored rows into sync lines, and that
 * SyncContactParser and SyncContactBuilder.entitySyncString round-trip each contact entity type.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmenix.datasync.device.DeviceProvider;
import com.shcandroid.base64.Base64Encoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
	private SQLiteDatabase db;

	@Before
	public void device() {
		db = DeviceProvider.register().getDatabase();
	}

	private static String b(String s) {
		return Base64Encoder.encode(s, "utf-8");
	}

	/** Rows as "col|col;" */
	private String q(String sql) {
		StringBuilder s = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					s.append(i > 0 ? "|" : "").append(c.getString(i));
				s.append(';');
			}
		}
		return s.toString();
	}

	/**
	 * All lines are written before anything is read, so the job's replies wait in the socket until
	 * the test calls line().
	 */
	private static PcPeer job(String name, String... lines) throws Exception {
		PcPeer pc = PcPeer.start("datasync://" + name + "?");
		for (String l : lines)
			pc.send(l);
		return pc;
	}

	/**
	 * The reply is "$batch:" followed by comma-separated "sent=>assigned" entity ids; a set makes
	 * the check independent of their order.
	 */
	private static Set<String> idMap(String answer) {
		assertEquals("$batch:", answer.substring(0, 7));
		return new HashSet<>(Arrays.asList(answer.substring(7).split(",")));
	}

	@Test
	public void restoreContacts() throws Exception {
		db.execSQL("insert into groups(title) values('Friends')");
		try (PcPeer pc = job("restorecontacts", "$batch:", "$ent:1/0/0/-1,," + b("Ann") + ",," + b("Lee"),
				"$ent:1/0/0/-2,," + b("Bob"), "$end:")) {
			// New contacts get ids from the phone: the first name becomes 1/1/1/1, the second
			// 1/2/2/2.
			assertEquals(new HashSet<>(List.of("1/0/0/-1=>1/1/1/1", "1/0/0/-2=>1/2/2/2")), idMap(pc.line()));
			// rows of a new contact come in a later batch, with the ids the phone gave
			pc.send("$batch:").send("$ent:3/1/1/0,mobile,," + b("555")).send("$ent:7/1/1/-1," + b("Friends"))
					.send("$ent:7/2/2/-1," + b("Work")).send("$ent:7/1/1/-2")
					.send("$ent:1/1/1/1," + b("Dr") + "," + b("Ann")).send("$end:");
			assertEquals(new HashSet<>(List.of("3/1/1/0=>3/1/1/3", "7/1/1/-1=>7/1/1/4", "7/2/2/-1=>7/2/2/5")),
					idMap(pc.line()));
			// The update set the first two name fields and left Lee, which it did not send, in
			// data3.
			assertEquals("Dr|Ann|Lee;", q("select data4,data2,data3 from data where _id=1"));
			// The "mobile" label is stored as phone type 2.
			assertEquals("1|555|2;", q("select raw_contact_id,data1,data2 from data where _id=3"));
			assertEquals("1|1;2|2;", q("select raw_contact_id,data1 from data where mimetype like '%group%'"));
			assertEquals("Friends;Work;", q("select title from groups"));
			// After this batch only data row 1 is left, and Bob's contact and raw contact are gone
			// with his name row.
			pc.send("$batch:").send("$ungroup:1").send("$del:3/1/1/3").send("$del:1/2/2/2").send("$end:");
			assertEquals("$batch:", pc.line());
			assertEquals("1;", q("select _id from data"));
			assertEquals("1|1;", q("select r._id,c._id from raw_contacts r, contacts c"));
			// A non-numeric id ends the job: the phone closes the connection and nothing is
			// written.
			pc.send("$batch:").send("$ent:1/x/0/0," + b("Eve")).send("$end:");
			assertNull(pc.line());
			assertEquals("1;", q("select _id from data"));
		}
	}

	@Test
	public void restoreCalendars() throws Exception {
		db.execSQL("insert into calendars(name) values('Home'),('Work')");
		// Fields: calendar name, start and end in seconds, an empty field, title, description,
		// then 0, an empty field and 1; the stored times are in milliseconds.
		String meet = b("Work") + ",1000,2000,," + b("Meet") + "," + b("talk") + ",0,,1";
		try (PcPeer pc = job("restorecalendars", "$batch:", "$event:" + meet, "$reminder:15,2",
				"$event:" + b("Nope") + ",3000,0,," + b("Lunch"), "$event:" + meet, "$reminder:5,1",
				"$event:" + b("Home") + ",1000,2000,," + b("Meet"), "$end:")) {
			assertEquals("$batch:", pc.line());
			pc.send("$bye:");
		}
		// The unknown calendar "Nope" falls back to calendar 1, and an end of 0 becomes a null
		// dtend with duration +P1H. The repeated Work meeting is not stored, but the same meeting
		// in Home is; a missing description is stored as empty text.
		assertEquals("2|1000000|2000000|null|Meet|talk|1;1|3000000|null|+P1H|Lunch||0;"
				+ "1|1000000|2000000|null|Meet||0;",
				q("select calendar_id,dtstart,dtend,duration,title,description,hasAlarm from events"));
		// Only the first meeting's reminder is kept: the one after the repeated event is dropped,
		// and "15,2" is stored as 15 minutes with method 1.
		assertEquals("1|15|1;", q("select event_id,minutes,method from reminders"));
	}

	@Test
	public void restoreCalls() throws Exception {
		try (PcPeer pc = job("restorecalls", "$batch:", "$call:100,incoming," + b("555") + ",30",
				"$call:200,outgoing," + b("556") + ",10", "$call:300,rejected," + b("557") + ",0",
				"$call:400,missed," + b(" 558") + ",0", "$call:100,incoming," + b("555") + ",30", "$end:")) {
			// The leading space in " 558" is trimmed, and the repeated first call is not stored
			// again.
			assertEquals("$batch:", pc.line());
			// An unknown call type ends the job, so the connection closes and the call is not
			// stored.
			pc.send("$batch:").send("$call:500,voicemail," + b("559") + ",0").send("$end:");
			assertNull(pc.line());
		}
		// CallLog.Calls: MISSED_TYPE 3, REJECTED_TYPE 5
		assertEquals("100000|1|555|30;200000|2|556|10;300000|5|557|0;400000|3|558|0;",
				q("select date,type,number,duration from calls"));
	}

	@Test
	public void restoreBookmarks() throws Exception {
		try (PcPeer pc = job("restorebookmarks", "$batch:", "$bookmark:" + b("Ex") + "," + b("http://a/"),
				"$bookmark:," + b("http://b/"), "$bookmark:" + b("No url"),
				"$bookmark:" + b("Again") + "," + b("http://a/"), "$end:")) {
			assertEquals("$batch:", pc.line());
			pc.send("$bye:");
		}
		// A missing title becomes "Unknown Title", a bookmark without a URL is skipped, and a
		// second bookmark for an existing URL is not added.
		assertEquals("Ex|http://a/|1;Unknown Title|http://b/|1;", q("select title,url,bookmark from bookmarks"));
	}

	@Test
	public void readersAndBuilders() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		db.execSQL("insert into calendars(name) values('Home'),('Work')");
		db.execSQL("insert into events(calendar_id,dtstart,dtend,title,deleted) values(2,90500,180000,'A',0),"
				+ "(1,5000,6000,'B',1)");
		db.execSQL("insert into reminders(event_id,minutes,method) values(1,10,1)");
		db.execSQL("insert into groups(title,system_id) values('Friends',null),('Sys','x')");
		assertEquals("2,,,V29yaw==", CalendarsMgr.getCalendars(ctx).get(1).toSyncInfoLine());
		assertEquals(2, CalendarsMgr.getCalendars(ctx).size());
		List<CalendarsMgr.CalendarEvent> evs = CalendarsMgr.getEvents(ctx);
		// Event B is marked deleted and is left out.
		assertEquals(1, evs.size());
		// Times go out in seconds with the remainder dropped: 90500 ms gives 90, 180000 gives 180.
		assertEquals("1,2,90,180,,QQ==,,0,", evs.get(0).toSyncInfoLine());
		assertEquals("1,1,10,1", CalendarsMgr.getReminders(ctx).get(0).toSyncInfoLine());
		assertEquals(2, CalendarsMgr.getTotal(ctx));

		GroupMgr groups = new GroupMgr(ctx);
		assertEquals("Friends", groups.getGroupName(1));
		// Group 2 has a system id and gets an empty name.
		assertEquals("", groups.getGroupName(2));
		// entitySyncString is the inverse of SyncContactParser for every type
		String[] lines = { "1/5/6/7,RHI=,QW5u,,TGVl,SnI=", "2/5/6/7,AQID", "3/5/6/7,mobile,,NTU1",
				"4/5/6/7,,bGFi,YUBi", "5/5/6/7,short,,Qm8=", "6/5/6/7,birthday,,2000-01-02",
				"7/5/6/7,RnJpZW5kcw==", "8/5/6/7,work,,qq,,MTIz", "8/5/6/7,,,,WA==,MTIz", "9/5/6/7,bm90ZQ==",
				"10/5/6/7,work,,QWNtZQ==,RGV2,VGl0bGU=", "11/5/6/7,spouse,,Qm9i",
				"12/5/6/7,home,,MQ==,Mg==,Mw==,NA==,NQ==", "13/5/6/7,blog,,dXJs" };
		Contact ct = new Contact(5, 6);
		assertEquals("", ct.displayName());
		for (String l : lines) {
			int type = Integer.parseInt(l.split("/")[0]);
			Contact.Entity ent = new Contact.Entity(6, 7);
			// Parsing the group line adds no new user group, as the query after the loop shows.
			SyncContactParser.fillEntityInfo(l.split(","), groups, type, ent);
			assertEquals(l, SyncContactBuilder.entitySyncString(type, 5, ent));
			ct.entities.get(type).add(ent);
		}
		assertEquals("Friends;", q("select title from groups where system_id is null"));
		// Built from the entities added in the loop; before any were added it was empty.
		assertEquals("Dr Ann Lee, Jr", ct.displayName());

		String iso = Contact.getISODate("2020-05-17");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-05-17"), Contact.fromISODate(iso));
		// A date that is not in yyyy-MM-dd gives "", and fromISODate only reads the ISO form, so
		// the plain date gives null.
		assertEquals("", Contact.getISODate("17.05.2020"));
		assertNull(Contact.fromISODate("2020-05-17"));
	}
}
