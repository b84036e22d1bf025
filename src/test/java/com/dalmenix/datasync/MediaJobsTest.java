/*
 * Drives the media restore and backup jobs through PcPeer, using the test provider's database and
 * a temporary folder as external storage. Results are checked with plain SQL and file reads.
 * item() runs one restore item and returns the phone's 0 or 1. landed() checks a file and its
 * single media row. restore() covers items from another device and from this one, and backup()
 * reads every batch of a backup job. The last test calls the image, video, music and playlist
 * store helpers directly.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.dalmenix.datasync.device.DeviceProvider;
import com.shcandroid.base64.Base64Encoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static final byte[] DATA = "media bytes".getBytes();
	private SQLiteDatabase db;
	private String sd, own;

	@Before
	public void setUp() throws Exception {
		// register() returns the provider; its database takes the direct inserts and checks.
		db = DeviceProvider.register().getDatabase();
		sd = tmp.newFolder("sd").getAbsolutePath();
		// A path inside the fake external storage, as an item from this device would carry.
		own = sd + "/own/a.x";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(sd));
	}

	private static String b64(String s) {
		return Base64Encoder.encode(s, "utf-8");
	}

	/** One item of a restore job: the phone's answer; the file goes when asked for. */
	private static String item(PcPeer pc, String tag, String name, String path) throws Exception {
		// Fields after the tag: Base64 name, a number, Base64 original path and Base64 "Cam",
		// which restore() expects as the sub folder.
		pc.send(tag + b64(name) + ",1000," + b64(path) + "," + b64("Cam"));
		String answer = pc.line();
		// 1 means the phone wants the file: it goes as one block, the phone acknowledges with "."
		// and asks for more with "$file:", then the PC ends with "."; 0 skips the transfer, and
		// the echoed tag closes the item either way.
		if ("1".equals(answer)) {
			pc.send("$file:").send("$block:" + DATA.length).send(DATA);
			assertEquals(".", pc.line());
			assertEquals("$file:", pc.send(".").line());
		}
		assertEquals(tag, pc.line());
		return answer;
	}

	/** The file is at path with the bytes sent and has one media row. */
	private void landed(String table, String path) throws Exception {
		assertArrayEquals(path, DATA, Files.readAllBytes(Paths.get(path)));
		assertEquals(path, 1, DatabaseUtils.queryNumEntries(db, table, "_data = ?", new String[] { path }));
	}

	/**
	 * A restore job from another device (its name as a folder below folder, then sub; a second
	 * send finds the file; a line with no name ends the job), then from this device (the
	 * original path inside external storage; one outside it goes to the default folder).
	 */
	private void restore(String uri, String tag, String table, String folder, String sub) throws Exception {
		try (PcPeer pc = PcPeer.start(uri)) {
			// A uid other than this device's makes the items foreign; the "/" in the device name
			// is dropped, giving the folder MyPhone.
			pc.send("$uid:other").send("$device:" + b64("My/Phone"));
			assertEquals("1", item(pc, tag, "a.x", own));
			// The same item again answers 0, because the file now exists.
			assertEquals("0", item(pc, tag, "a.x", own));
			landed(table, sd + "/" + folder + "MyPhone/" + sub + "a.x");
			// An item with no name ends the job, so the connection closes without a reply.
			assertNull(pc.send(tag + "," + b64("/p")).line());
			pc.join();
			assertFalse(pc.thread.isAlive());
		}
		String out = tmp.getRoot() + "/out/b.x";
		try (PcPeer pc = PcPeer.start(uri)) {
			// With this device's uid, a path inside storage is kept as is, and one outside it
			// (out/b.x) goes to the default folder plus the sub folder.
			pc.send("$uid:" + Util.PseudoID()).send("$device:");
			assertEquals("1", item(pc, tag, "a.x", own));
			landed(table, own);
			assertEquals("1", item(pc, tag, "b.x", out));
			landed(table, sd + "/" + folder + sub + "b.x");
			// $bye: ends the job normally.
			pc.send("$bye:").join();
			assertFalse(pc.thread.isAlive());
		}
	}

	@Test
	public void restoreImages() throws Exception {
		restore("datasync://restoreimages?", "$img:", "images", "Images/", "Cam/");
	}

	@Test
	public void restoreVideo() throws Exception {
		restore("datasync://restorevideo?", "$video:", "video", "Video/", "Cam/");
	}

	private String flags(String path) {
		return DatabaseUtils.stringForQuery(db,
				"SELECT is_music || is_ringtone || is_alarm FROM audio WHERE _data = ?", new String[] { path });
	}

	@Test
	public void restoreMusicOfEachType() throws Exception {
		// Music items from another device go to Music/<device>/ with no sub folder.
		restore("datasync://restoremusic?type=music&", "$music:", "audio", "Music/", "");
		for (String type : new String[] { "ringtone", "alarm" }) {
			try (PcPeer pc = PcPeer.start("datasync://restoremusic?type=" + type + "&")) {
				pc.send("$uid:" + Util.PseudoID()).send("$device:" + b64("P"));
				// The existing own file answers 0 yet gets the ringtone and alarm flags (111
				// below); an item with an empty path goes to Ringtones/P or Alarms/P.
				assertEquals("0", item(pc, "$music:", "a.x", own));
				assertEquals("1", item(pc, "$music:", "c.x", ""));
				pc.send("$bye:").join();
			}
		}
		landed("audio", own);
		assertEquals("111", flags(own));
		// date_modified is stored in seconds: the file time in milliseconds divided by 1000.
		assertEquals(Files.getLastModifiedTime(Paths.get(own)).toMillis() / 1000, DatabaseUtils.longForQuery(db,
				"SELECT date_modified FROM audio WHERE _data = ?", new String[] { own }));
		// The copy restored from another device keeps only its music flag.
		assertEquals("100", flags(sd + "/Music/MyPhone/a.x"));
		landed("audio", sd + "/Ringtones/P/c.x");
		assertEquals("010", flags(sd + "/Ringtones/P/c.x"));
		landed("audio", sd + "/Alarms/P/c.x");
		assertEquals("001", flags(sd + "/Alarms/P/c.x"));
	}

	/** The rows a backup job sends (tag removed), taking its batches and ending it. */
	private static List<String> backup(String uri, String tag) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PcPeer pc = PcPeer.start(uri)) {
			String count = pc.line();
			assertTrue(count, count.startsWith("$count:"));
			String l = pc.line();
			// Each "$batch:" opens rows closed by "$end:", and the PC asks for more with
			// "$batch:"; an "$end:" in place of "$batch:" ends the job, and the count announced
			// first must equal the rows received.
			while (l.equals("$batch:")) {
				while (!(l = pc.line()).equals("$end:")) {
					assertTrue(l, l.startsWith(tag));
					rows.add(l.substring(tag.length()));
				}
				l = pc.send("$batch:").line();
			}
			assertEquals("$end:", l);
			pc.send("$bye:").join();
			assertFalse(pc.thread.isAlive());
			assertEquals(count, "$count:" + rows.size());
		}
		return rows;
	}

	@Test
	public void backupMusicOfEachType() throws Exception {
		db.execSQL("INSERT INTO audio (_data, _display_name, date_modified, _size, duration, is_music,"
				+ " is_ringtone, is_alarm) VALUES ('/m/a,1.mp3', 'a,1.mp3', 50, 7, 185999, 1, 0, 0),"
				+ " ('/m/b.mp3', 'b.mp3', 60, 8, 2000, 1, 1, 0), ('/m/c.ogg', 'c.ogg', 70, 9, 3000, 0, 0, 1)");
		// Row fields: _id, Base64 name, date_modified, Base64 path, size, and duration in whole
		// seconds (185999 ms gives 185); Base64 hides the comma in the name.
		String a = "1," + b64("a,1.mp3") + ",50," + b64("/m/a,1.mp3") + ",7,185";
		String b = "2," + b64("b.mp3") + ",60," + b64("/m/b.mp3") + ",8,2";
		// Rows come with the newest date_modified first (b at 60, then a at 50); b also has its
		// ringtone flag set, so it is in the ringtone list too.
		assertEquals(List.of(b, a), backup("datasync://backupmusic?type=music&", "$music:"));
		assertEquals(List.of(b), backup("datasync://backupmusic?type=ringtone&", "$music:"));
		assertEquals(List.of("3," + b64("c.ogg") + ",70," + b64("/m/c.ogg") + ",9,3"),
				backup("datasync://backupmusic?type=alarm&", "$music:"));
	}

	@Test
	public void backupVideoInBatches() throws Exception {
		for (int i = 1; i <= 101; i++) {
			// 101 rows need more than one batch; row 1 has datetaken 0.
			db.execSQL("INSERT INTO video (_data, _display_name, datetaken, date_modified, bucket_id,"
					+ " bucket_display_name) VALUES ('/v/" + i + ".mp4', '" + i + ".mp4', " + (i == 1 ? 0 : i * 1000)
					+ ", 77, 5, 'B')");
		}
		List<String> rows = backup("datasync://backupvideo?", "$video:");
		assertEquals(101, rows.size());
		String p = b64("/v/101.mp4");
		// Newest first; the date is datetaken in seconds (101000 ms gives 101), the path is sent
		// twice, then the bucket name and bucket id.
		assertEquals("101," + b64("101.mp4") + ",101," + p + "," + p + "," + b64("B") + ",5", rows.get(0));
		// With datetaken 0 the date falls back to date_modified, 77.
		assertTrue(rows.get(100), rows.get(100).startsWith("1," + b64("1.mp4") + ",77,"));
		db.execSQL("DELETE FROM video");
		// With an empty table the job sends its count and ends with no rows.
		assertEquals(List.of(), backup("datasync://backupvideo?", "$video:"));
	}

	@Test
	public void backupPlaylists() throws Exception {
		db.execSQL("INSERT INTO audio (title) VALUES ('a'), ('b'), ('c'), ('')");
		db.execSQL("INSERT INTO audio_playlists (name) VALUES ('Fav,1'), ('Empty')");
		db.execSQL("INSERT INTO audio_playlists_map (playlist_id, audio_id, play_order)"
				+ " VALUES (1, 2, 2), (1, 4, 4), (1, 1, 1), (1, 3, 3)");
		// Members are joined by title in play_order with "/", giving a/b/c; the fourth member's
		// empty title adds nothing, and the empty playlist sends an empty last field.
		assertEquals(List.of("1," + b64("Fav,1") + "," + b64("a/b/c"), "2," + b64("Empty") + ","),
				backup("datasync://backupplaylists?", "$playlist:"));
	}

	private static String titles(Context ctx, long playlist) throws Exception {
		StringBuilder s = new StringBuilder();
		try (Cursor c = PlaylistMgr.queryPlaylistMembers(ctx, playlist)) {
			while (c.moveToNext()) s.append(c.getString(c.getColumnIndex("title"))).append('/');
		}
		return s.toString();
	}

	private long playlistId() {
		return DatabaseUtils.longForQuery(db, "SELECT _id FROM audio_playlists", null);
	}

	@Test
	public void storeCountsImagesAndPlaylistSaving() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		db.execSQL("INSERT INTO images (_data, _display_name, datetaken, date_modified, bucket_id,"
				+ " bucket_display_name) VALUES ('/i/a.jpg', 'a.jpg', 0, 5, 3, 'A'), ('/i/b.jpg', 'b.jpg', 9000, 6, 4, 'B')");
		db.execSQL("INSERT INTO video (_data) VALUES ('/v/a'), ('/v/b'), ('/v/c')");
		db.execSQL("INSERT INTO audio (title, is_music, is_ringtone, is_alarm)"
				+ " VALUES ('a', 1, 0, 0), ('b', 1, 1, 0), ('c', 0, 0, 1)");
		assertEquals(2, ImageStoreMgr.getTotal(ctx));
		try (Cursor c = ImageStoreMgr.queryImages(ctx)) {
			assertTrue(c.moveToFirst());
			ImageStoreMgr.Image i = ImageStoreMgr.imageFromCursor(c);
			// The later datetaken comes first; the date is datetaken / 1000 (9000 gives 9), and
			// the thumbnail is the data path.
			assertEquals("2 b.jpg 9 /i/b.jpg /i/b.jpg 4 B", i._id + " " + i.displayName + " "
					+ i.dateModified + " " + i.data + " " + i.thumbnail + " " + i.bucketId + " " + i.bucket);
			assertTrue(c.moveToNext());
			assertEquals(5, ImageStoreMgr.imageFromCursor(c).dateModified);
		}
		assertEquals(3, VideoStoreMgr.getTotal(ctx));
		// A row counts for each type whose flag is set, so b counts as music and as ringtone.
		assertEquals(2, MusicStoreMgr.getTotal(ctx, MusicStoreMgr.MUSIC_TYPE.TYPE_MUSIC));
		assertEquals(1, MusicStoreMgr.getTotal(ctx, MusicStoreMgr.MUSIC_TYPE.TYPE_RINGTONE));
		assertEquals(1, MusicStoreMgr.getTotal(ctx, MusicStoreMgr.MUSIC_TYPE.TYPE_ALARM));

		PlaylistMgr.Playlist pl = new PlaylistMgr.Playlist();
		pl.name = "P";
		assertEquals(0, PlaylistMgr.getTotal(ctx));
		// Songs are matched by title and kept in the given order; saving the same name and songs
		// again keeps the playlist, while different songs replace it with a new one, leaving one
		// playlist and two map rows.
		PlaylistMgr.savePlist(ctx, pl, new String[] { "c", "a" });
		long id = playlistId();
		assertEquals("c/a/", titles(ctx, id));
		PlaylistMgr.savePlist(ctx, pl, new String[] { "c", "a" });
		assertEquals(id, playlistId());
		PlaylistMgr.savePlist(ctx, pl, new String[] { "a", "b" });
		assertEquals(1, PlaylistMgr.getTotal(ctx));
		long id2 = playlistId();
		assertNotEquals(id, id2);
		assertEquals("a/b/", titles(ctx, id2));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "audio_playlists_map"));
	}
}
