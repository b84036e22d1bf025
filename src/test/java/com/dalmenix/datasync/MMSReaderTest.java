/*
 * Checks that MMSReader returns SMS and MMS rows of the test provider as one stream. One SMS and
 * one MMS with a recipient address are inserted. total() counts both, and next() with readSMS()
 * gives each one back as an Mms.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.dalmenix.datasync.device.DeviceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MMSReaderTest {
	@Test
	public void smsAndMmsComeBackInOneStream() {
		DeviceProvider.register();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues sms = new ContentValues();
		sms.put("address", "555");
		sms.put("date", 2000000L);
		sms.put("type", 1);
		sms.put("body", "hi");
		cr.insert(Uri.parse("content://sms"), sms);
		ContentValues pdu = new ContentValues();
		// MMS dates are stored in seconds and SMS dates in milliseconds; both come back in
		// milliseconds, so 1000 is read as 1000000.
		pdu.put("date", 1000L);
		pdu.put("msg_box", 2);
		pdu.put("sub", "s");
		long id = ContentUris.parseId(cr.insert(Uri.parse("content://mms"), pdu));
		ContentValues addr = new ContentValues();
		addr.put("address", "777");
		// Address type 151 with msg_box 2 marks a sent MMS, read back with fSend true and 777 as
		// its number.
		addr.put("type", 151);
		cr.insert(Uri.parse("content://mms/" + id + "/addr"), addr);

		MMSReader reader = new MMSReader(RuntimeEnvironment.getApplication(), false);
		assertEquals(2, reader.total());
		StringBuilder seen = new StringBuilder();
		while (reader.next()) {
			Mms m = reader.readSMS();
			seen.append(m.dateMsecs).append(m.fSend).append(m.number).append(m.content)
					.append(m.subject).append(m.attachments != null).append(';');
		}
		reader.close();
		// Only presence is checked, not order; the MMS comes back with a non-null attachment list
		// even without parts, the SMS with null.
		assertTrue(seen.toString(), seen.indexOf("1000000true777strue;") >= 0);
		assertTrue(seen.toString(), seen.indexOf("2000000false555hifalse;") >= 0);
		// After the last row and close(), next() stays false.
		assertFalse(reader.next());
	}
}
