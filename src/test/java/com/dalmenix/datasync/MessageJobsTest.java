/*
 * Drives the SMS and MMS jobs end to end: PcPeer plays the PC over a local socket while the job's
 * thread works on the database that DeviceProvider registers. seed() fills one contact, 101 SMS,
 * two MMS and their parts, and readBatches acts as the PC for the batched backup protocols.
 * restore sends one batch and checkRestored compares the stored rows. The restore tests also check
 * that the default SMS app is switched before writing and switched back after, and the last test
 * feeds a delivered SMS straight into DefaultSMSAppReceiver.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmenix.datasync.device.DeviceProvider;
import com.shcandroid.base64.Base64Decoder;
import com.shcandroid.base64.Base64Encoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	static final String PKG = "com.dalmenix.datasync";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = DeviceProvider.register().getDatabase();
		// Clearing the static field makes the default-SMS-app lookup run again in each test,
		// because the restore tests change the default package between runs.
		Field f = DefaultSMSAppSet.class.getDeclaredField("firstSMSApp"); // cached per process
		f.setAccessible(true);
		f.set(null, null);
	}

	static String b64(String s) {
		return Base64Encoder.encode(s, "utf-8");
	}

	/**
	 * Flattens a result into one string: columns joined by ",", each row ended by ";", and SQL
	 * NULL written as "null" because StringBuilder.append prints a null String that way; an empty
	 * result gives "".
	 */
	String rows(String sql) {
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
				b.append(';');
			}
		}
		return b.toString();
	}

	/* 101 SMS and an MMS (two parts) from 555, Ann's number; an MMS without its sender row */
	void seed() throws IOException {
		File png = tmp.newFile();
		Files.write(png.toPath(), "PNG".getBytes());
		db.execSQL("insert into raw_contacts(contact_id) values(1)");
		db.execSQL("insert into data(raw_contact_id,mimetype,data1) values(1,'vnd.android.cursor.item/name','Ann'),"
				+ "(1,'vnd.android.cursor.item/phone_v2','555')");
		// Dates 1000 to 1100 and bodies hi0 to hi100 make 101 rows, one more than a batch of 100
		// holds.
		for (int i = 0; i < 101; i++) db.execSQL("insert into sms(address,date,type,body) values('555'," + (1000 + i) + ",1,'hi" + i + "')");
		db.execSQL("insert into pdu(date,msg_box,sub) values(2000,1,?),(3000,1,'x')", new Object[] { "\u00c3\u00a9" });
		// Message 1 gets a 137 row from 555, Ann's phone; message 2 only gets a 151 row and is
		// left out of the counts below, so 102 is 101 SMS plus message 1.
		db.execSQL("insert into addr(msg_id,address,type) values(1,'555',137),(2,'666',151)");
		// Both parts of MMS 1 are sent as attachments: the text part from its text column, the
		// image part from the file written above, so its backup line ends with count 2.
		db.execSQL("insert into part(mid,ct,cl,text,_data) values(1,'text/plain','t.txt','txt',null),(1,'image/png','a.png',null,?)",
				new Object[] { png.getPath() });
	}

	/* the PC of backupmms (v1) or backupmms2: answers an MMS's offer with answer (null: none is made) */
	static String readBatches(PcPeer pc, boolean v2, String answer, List<Integer> sizes, List<String> sms, StringBuilder atta)
			throws IOException {
		String l;
		// Each "$batch:" opens a batch; the first other line stops the reading and is returned,
		// "$end:" for v1 and "$bye:" for v2 in the tests below.
		while ((l = pc.line()).equals("$batch:")) {
			int n = 0;
			while (!(l = pc.line()).equals("$end:")) {
				sms.add(l);
				n++;
				// The attachment count is the last comma field: SMS lines end in ",0" and get no
				// answer, the MMS line ends in ",2".
				int count = Integer.parseInt(l.substring(l.lastIndexOf(',') + 1));
				// answer is sent once for each message with attachments; only "1" makes the loop
				// below read them.
				if (answer != null && count > 0) {
					pc.send(answer);
					for (int i = 0; answer.equals("1") && i < count; i++) {
						atta.append(pc.line());
						// Content runs up to a lone ".": v2 sends Base64 lines, v1 sends
						// "$block:N", where N after the 7-character prefix is the number of raw
						// bytes that follow, each block acknowledged with ".".
						while (!(l = pc.line()).equals(".")) {
							if (v2) {
								atta.append(new String(Base64Decoder.decode(l)));
							} else {
								atta.append(new String(pc.bytes(Integer.parseInt(l.substring(7)))));
								pc.send(".");
							}
						}
						// Closes one attachment so the phone goes on to the next header: v2
						// expects ".", v1 expects "$atta:".
						pc.send(v2 ? "." : "$atta:");
					}
				}
			}
			// Records how many messages the batch held; replying "$batch:" asks for the next one.
			sizes.add(n);
			pc.send("$batch:");
		}
		return l;
	}

	/**
	 * Backup line fields: date, a 0 flag, Base64 address, Base64 contact name, Base64 body, an
	 * empty field for SMS or the subject for MMS, then the attachment count.
	 */
	static final String SMS0 = "$sms:1000,0," + b64("555") + "," + b64("Ann") + "," + b64("hi0") + ",,0";
	/**
	 * The pdu date 2000 comes out as 2000000, seconds turned into milliseconds, and the body is
	 * the text part's "txt".
	 */
	static final String MMS = "$sms:2000000,0," + b64("555") + "," + b64("Ann") + "," + b64("txt") + "," + b64("\u00e9") + ",2";
	/**
	 * Each attachment as readBatches collects it: its header line, then its content, text part
	 * first, image second.
	 */
	static final String ATTA = "$atta:text/plain,t.txttxt$atta:image/png,a.pngPNG";

	@Test
	public void backupMmsSendsBatchesOf100AndAttachmentBlocks() throws Exception {
		seed();
		List<Integer> sizes = new ArrayList<>();
		List<String> sms = new ArrayList<>();
		StringBuilder atta = new StringBuilder();
		try (PcPeer pc = PcPeer.start("datasync://backupmms?")) {
			assertEquals("$version:1", pc.line());
			assertTrue(pc.line().startsWith("$device:"));
			assertTrue(pc.line().startsWith("$uid:"));
			assertEquals("$count:102", pc.line());
			assertEquals("$end:", readBatches(pc, false, "1", sizes, sms, atta));
			pc.send("$bye:").join();
		}
		// 102 messages at no more than 100 per batch give batches of 100 and 2.
		assertEquals(List.of(100, 2), sizes);
		assertTrue(sms.contains(SMS0) && sms.contains(MMS));
		assertEquals(ATTA, atta.toString());
	}

	@Test
	public void backupMms2OffersAttachmentsOnlyWithMms1() throws Exception {
		seed();
		// A third part whose file does not exist: both runs then see the MMS line with count 3,
		// and with mms=1 its header is still offered.
		db.execSQL("insert into part(mid,ct,cl,_data) values(1,'image/jpeg','gone.jpg',?)", new Object[] { tmp.getRoot() + "/gone.jpg" });
		for (String mms : new String[] { "1", "0" }) {
			List<Integer> sizes = new ArrayList<>();
			List<String> sms = new ArrayList<>();
			StringBuilder atta = new StringBuilder();
			try (PcPeer pc = PcPeer.start("datasync://backupmms2?mms=" + mms + "&")) {
				assertEquals("$count:102", pc.line());
				// With mms=0 no answer is ever sent, so reaching "$bye:" shows the phone did not
				// wait for one.
				assertEquals("$bye:", readBatches(pc, true, mms.equals("1") ? "1" : null, sizes, sms, atta));
				pc.send("$bye:").join();
			}
			assertEquals(List.of(100, 2), sizes);
			// The regex replaces the final count 2 with 3 to include the missing jpeg part.
			assertTrue(sms.contains(SMS0) && sms.contains(MMS.replaceAll("2$", "3")));
			// the file that can't be opened ends with "." at once
			assertEquals(mms.equals("1") ? ATTA + "$atta:image/jpeg,gone.jpg" : "", atta.toString());
		}
	}

	@Test
	public void getTotalCountsSmsAndMmsWithTheirAddress() throws Exception {
		seed();
		assertEquals(102, MMSReader.getTotal(app));
	}

	@Test
	public void backup3SendsProtoBatchesAndPartContent() throws Exception {
		seed();
		// One canonical address and one thread, which come back as the canonical-addresses1 and
		// threads1 messages.
		db.execSQL("insert into canonical_addresses(address) values('555')");
		db.execSQL("insert into threads(date,recipient_ids) values(1,'1')");
		List<Ptsms.PtSms> pts = new ArrayList<>();
		StringBuilder got = new StringBuilder();
		try (PcPeer pc = PcPeer.start("datasync://backup3?")) {
			// backup3 sends nothing until "$data:"; after that each "$proto:N" line is followed by
			// N bytes of a serialized PtSms.
			pc.send("$data:");
			String l;
			while ((l = pc.line()).startsWith("$proto:")) {
				Ptsms.PtSms pt = Ptsms.PtSms.parseFrom(pc.bytes(Integer.parseInt(l.substring(7))));
				pts.add(pt);
				// Adds up every repeated field so each message reduces to its req and a row count,
				// e.g. "sms100" for the first SMS batch.
				got.append(pt.getReq()).append(pt.getContactCount() + pt.getAddrCount() + pt.getThreadCount()
						+ pt.getSmsCount() + pt.getMmsCount() + pt.getPartCount()).append(' ');
			}
			assertEquals("$end:", l);
			// Asks for part 2, the image part, by its id; the reply is "$block:3", the three file
			// bytes, then ".".
			pc.send("$atta:2");
			assertEquals("$block:3", pc.line());
			assertEquals("PNG", new String(pc.bytes(3)));
			assertEquals(".", pc.line());
			pc.send("$bye:");
			assertEquals("$bye:", pc.line());
			pc.join();
		}
		// SMS go out 100 at a time here as well; unlike getTotal, both MMS rows are sent, and
		// contacts2 is Ann's name and phone rows.
		assertEquals("contacts2 canonical-addresses1 threads1 sms100 sms1 mms2 parts2 ", got.toString());
		// Message 4 is the second SMS batch, whose only row is the last seeded SMS.
		assertEquals("hi100", pts.get(4).getSms(0).getBody());
		Ptsms.Pdu mms = pts.get(5).getMms(0);
		assertEquals("\u00e9 555 137", mms.getSubject() + " " + mms.getAddr(0).getNum() + " " + mms.getAddr(0).getType());
		assertEquals("txt a.png", pts.get(6).getPart(0).getText() + " " + pts.get(6).getPart(1).getFileName());
	}

	static final String VCARD = "BEGIN:VCARD\nVERSION:2.1\nN:Ann\nTEL:555\nEND:VCARD\n";

	/* one batch: an SMS and an MMS already there, a new SMS and MMS, a zero date, a short line */
	void restore(PcPeer pc, boolean v2) throws Exception {
		// Rows that the first SMS line and the first MMS line below repeat: same address and date
		// 5000, and pdu date 6 in seconds against the line's 6000 ms.
		db.execSQL("insert into sms(address,date,type,body) values('555',5000,1,'old')");
		db.execSQL("insert into pdu(date,msg_box,sub) values(6,1,'old')");
		pc.send("$batch:");
		// SMS line fields: date in ms, a 0/1 flag that checkRestored shows as type 1/2, Base64
		// address, Base64 body.
		pc.send("$sms:5000,0," + b64("555") + "," + b64("old"));
		pc.send("$sms:7000,1," + b64("555") + "," + b64("new"));
		// A zero date and a line without a body; neither turns up in checkRestored.
		pc.send("$sms:0,0," + b64("555") + "," + b64("zero"));
		pc.send("$sms:8000,0," + b64("555"));
		String[][] attas = { { "text/plain,t.txt", "txt" }, { "image/png,a.png", "PNG" }, { "text/x-vcard,ann.vcf", VCARD } };
		for (int n = 1; n <= 2; n++) {
			int count = n == 1 ? 1 : attas.length;
			// MMS line fields: date, flag, address, an empty field, Base64 subject, attachment
			// count; n=1 repeats the stored MMS with one attachment, n=2 is new with three.
			pc.send("$sms:" + (n == 1 ? 6000 : 9000) + ",0," + b64("555") + ",," + b64(n == 1 ? "old" : "Sub") + "," + count);
			// v1 answers each MMS offer: "0" declines the one already stored, "1" asks for the
			// attachments of the new one; v2 sends no answer.
			if (!v2) assertEquals(n == 1 ? "0" : "1", pc.line());
			for (int i = 0; i < count && (v2 || n == 2); i++) {
				pc.send("$atta:" + attas[i][0]);
				if (v2) {
					pc.send(b64(attas[i][1])).send(".");
					assertEquals(".", pc.line());
				} else {
					// v1 sends "$block:N" and N raw bytes; after the phone's "." the PC's "." ends
					// the attachment and the phone replies "$atta:".
					pc.send("$block:" + attas[i][1].length()).send(attas[i][1].getBytes());
					assertEquals(".", pc.line());
					pc.send(".");
					assertEquals("$atta:", pc.line());
				}
			}
		}
		pc.send("$end:");
		// The phone replies "$batch:" once the whole batch is stored.
		assertEquals("$batch:", pc.line());
		pc.send("$bye:").join();
	}

	/* v1 declines the MMS already there and skips the SMS already there; v2 stores both again */
	void checkRestored(boolean v2) throws IOException {
		// v1 skips the repeated MMS, so the new one is pdu 2; v2 stores the repeat as 2 and the
		// new one as 3.
		String mid = v2 ? "3" : "2";
		// The flag 1 on the 7000 line becomes type 2; restored rows get read=1, while the seeded
		// row keeps 0.
		assertEquals("5000,1,0,old;" + (v2 ? "5000,1,1,old;" : "") + "7000,2,1,new;", rows("select date,type,read,body from sms"));
		assertEquals("1,6,1,old;" + (v2 ? "2,6,1,old;" : "") + mid + ",9,1,Sub;", rows("select _id,date,msg_box,sub from pdu"));
		assertEquals((v2 ? "2,555,137;" : "") + mid + ",555,137;", rows("select msg_id,address,type from addr"));
		assertEquals((v2 ? "2,text/plain,t.txt,txt;" : "") + mid + ",text/plain,t.txt,txt;" + mid + ",image/png,a.png,null;"
				+ mid + ",text/x-vcard,ann.vcf,null;", rows("select mid,ct,cl,text from part"));
		// Part ids follow insert order: under v1 the new MMS gets parts 1 to 3, under v2 the
		// repeat takes part 1 and the new MMS parts 2 to 4, so the image is part 2 or 3 and the
		// vCard the one after it.
		int png = v2 ? 3 : 2;
		assertEquals("PNG", new String(app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + png)).readAllBytes()));
		assertEquals(VCARD, new String(app.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + (png + 1))).readAllBytes()));
	}

	@Test
	public void restoreMmsSwitchesDefaultSmsAppStoresOnceAndSwitchesBack() throws Exception {
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		try (PcPeer pc = PcPeer.start("datasync://restoremms?")) {
			// "$defsmsapp:1" tells the PC a switch is needed; the phone then waits for
			// "$defsmsapp:" before checking the default again.
			assertEquals("$defsmsapp:1", pc.line());
			ShadowSms.setDefaultSmsPackage(PKG); // Android's part: the user agreed
			pc.send("$defsmsapp:");
			restore(pc, false);
		}
		Intent back = shadowOf(app).getNextStartedActivity(), ask = shadowOf(app).getNextStartedActivity(); // latest first
		// The earlier activity asks to make this package the default; the later one hands the role
		// back to the package that held it before.
		assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", ask.getAction());
		assertEquals(PKG, ask.getStringExtra("package"));
		assertEquals("com.android.mms", back.getStringExtra("package"));
		checkRestored(false);
	}

	@Test
	public void restoreMms2WhenAlreadyDefaultStoresEveryLineAgain() throws Exception {
		ShadowSms.setDefaultSmsPackage(PKG);
		try (PcPeer pc = PcPeer.start("datasync://restoremms2?")) {
			// "$defsmsapp:0" means no switch is needed, so restoring starts at once and no
			// activity is started.
			assertEquals("$defsmsapp:0", pc.line());
			restore(pc, true);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		checkRestored(true);
	}

	@Test
	public void restoreGivesUpWhenTheSwitchDoesNotComeIn3s() throws Exception {
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		try (PcPeer pc = PcPeer.start("datasync://restoremms2?")) {
			assertEquals("$defsmsapp:1", pc.line());
			pc.send("$defsmsapp:");
			// The default never changes, so the phone closes the connection instead of restoring,
			// and line() returns null.
			assertNull(pc.line());
		}
		assertEquals(app.getString(R.string.fail_to_set_defualt_sms_app),
				ShadowLog.getLogsForTag(SyncRestoreMMSThreadV2.class.getName()).get(0).throwable.getMessage());
	}

	@Test
	public void receiverStoresDeliveredSmsUnreadAndRebroadcasts() throws Exception {
		// SMS-DELIVER from 555, 2024-01-02 03:04:05 UTC, "hi" in 7-bit
		byte[] pdu = { 0, 4, 3, (byte) 0x81, 0x55, (byte) 0xF5, 0, 0, 0x42, 0x10, 0x20, 0x30, 0x40, 0x50, 0, 2, (byte) 0xE8, 0x34 };
		Intent in = new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
		new DefaultSMSAppReceiver().onReceive(app, in);
		// Stored as received (type 1) and unread (read 0), with address, date and body taken from
		// the PDU.
		assertEquals("555,1704164645000,1,0,hi;", rows("select address,date,type,read,body from sms"));
		Intent out = shadowOf(app).getBroadcastIntents().get(0);
		// The rebroadcast action is the package name with SMS_RECEIVED appended, and it is limited
		// to this package.
		assertEquals(PKG + "SMS_RECEIVED", out.getAction());
		assertEquals(PKG, out.getPackage());
	}
}
