/*
 * End-to-end tests of the file jobs, each played by PcPeer as the PC over a real socket. They
 * cover listing and deleting trees, uploading a file in acknowledged blocks, downloading one the
 * same way, and a round trip through QuotedPrintable. list() gathers the reply lines of one
 * command, entry() builds the Base64 path and name pair that listings use, and random() gives
 * repeatable data.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmenix.datasync.device.DeviceRun;
import com.shcandroid.base64.Base64Encoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The lines answering cmd, up to (without) "$end:". */
	private static List<String> list(PcPeer pc, String cmd) throws Exception {
		pc.send(cmd);
		List<String> lines = new ArrayList<>();
		// A null line, meaning the connection closed, fails the assertion instead of looping
		// forever.
		for (String l; !"$end:".equals(l = pc.line()); lines.add(l))
			assertNotNull(l);
		return lines;
	}

	private static String entry(File f) {
		return Base64Encoder.encode(f.getPath(), "utf-8") + "," + Base64Encoder.encode(f.getName(), "utf-8");
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		// Seeding with n gives the same bytes for the same size.
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void listFilesListsDeletesTreesAndEndsOnUnknownCommand() throws Exception {
		File dir = tmp.newFolder("d");
		File f = new File(dir, "a b.txt");
		Files.write(f.toPath(), new byte[3]);
		File sub = new File(dir, "sub");
		assertTrue(new File(sub, "x").mkdirs());
		assertTrue(new File(sub, "x/y").createNewFile());
		try (PcPeer pc = PcPeer.start("datasync://listfiles?")) {
			// Called once the job is running and before the first command; after it an empty
			// "$path:" lists dir as the only folder.
			DeviceRun.mount(dir);
			assertEquals(Arrays.asList("$folder:" + entry(dir) + "," + dir.lastModified()), list(pc, "$path:"));
			List<String> got = list(pc, "$path:" + dir);
			// Entry order is not fixed, so the reply is sorted first; files carry size then
			// modification time, folders only the time.
			got.sort(null);
			assertEquals(Arrays.asList("$file:" + entry(f) + ",3," + f.lastModified(),
					"$folder:" + entry(sub) + "," + sub.lastModified()), got);
			pc.send("$del:" + sub);
			// $del removes the whole tree and answers $end:1; the same path again answers $end:0.
			assertEquals("$end:1", pc.line());
			assertFalse(sub.exists());
			pc.send("$del:" + sub);
			assertEquals("$end:0", pc.line());
			// An unknown command ends the job, so the PC sees the connection close.
			pc.send("$list:");
			assertNull(pc.line());
		}
	}

	@Test
	public void uploadReplacesAFileAndRestoresItWhenTheTransferFails() throws Exception {
		File f = tmp.newFile("f.bin");
		Files.write(f.toPath(), "old".getBytes());
		byte[] data = random(10000);
		try (PcPeer pc = PcPeer.start("datasync://upload?")) {
			// Each block is acknowledged with "."; a "." from the PC ends the file and the phone
			// asks for the next with "$file:".
			pc.send("$file:" + f).send("$block:6000").send(Arrays.copyOf(data, 6000));
			assertEquals(".", pc.line());
			pc.send("$block:4000").send(Arrays.copyOfRange(data, 6000, 10000));
			assertEquals(".", pc.line());
			pc.send(".");
			assertEquals("$file:", pc.line());
			pc.send("$file:/");
			// Sending "/" as the next file ends the job without a reply.
			assertNull(pc.line());
			pc.join();
		}
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		// Only the target remains in the folder, so the upload leaves no other file behind.
		assertEquals(1, tmp.getRoot().list().length);

		PcPeer pc = PcPeer.start("datasync://upload?");
		try (pc) {
			// Ten bytes are announced but the connection closes after 3; the file must still hold
			// the data of the first upload, with no extra file.
			pc.send("$file:" + f).send("$block:10").send(new byte[3]);
		}
		pc.join();
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void downloadSendsTheFileInBlocksAndZeroForAMissingFile() throws Exception {
		byte[] data = random(600000);
		File f = tmp.newFile("d.bin");
		Files.write(f.toPath(), data);
		try (PcPeer pc = PcPeer.start("datasync://download?")) {
			pc.send("$dload:" + f);
			assertEquals("$file:" + data.length, pc.line());
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			// The phone sends one block at a time, waits for "." after each, and ends the file
			// with its own "." line.
			for (String l; !".".equals(l = pc.line()); pc.send(".")) {
				assertTrue(l, l.startsWith("$block:"));
				got.write(pc.bytes(Integer.parseInt(l.substring(7))));
			}
			assertArrayEquals(data, got.toByteArray());
			pc.send("$file:").send("$dload:" + new File(tmp.getRoot(), "missing"));
			// A missing file is announced with size 0 and followed at once by the end line.
			assertEquals("$file:0", pc.line());
			assertEquals(".", pc.line());
			pc.send("$file:");
		}
	}

	@Test
	public void quotedPrintableRoundTripsAndRejectsBadEscapes() {
		byte[] text = "a = b\u00e9".getBytes(StandardCharsets.UTF_8);
		byte[] enc = QuotedPrintable.encodeQuotedPrintable(text);
		// Spaces and "=" are escaped too, and each byte of the UTF-8 é becomes its own =XX.
		assertEquals("a=20=3D=20b=C3=A9", new String(enc, StandardCharsets.US_ASCII));
		assertArrayEquals(text, QuotedPrintable.decodeQuotedPrintable(enc));
		// "=\r\n" is a soft line break dropped on decoding; a non-hex digit or a truncated escape
		// makes decode return null.
		assertEquals("ab", new String(QuotedPrintable.decodeQuotedPrintable("a=\r\nb".getBytes())));
		assertNull(QuotedPrintable.decodeQuotedPrintable("a=G1".getBytes()));
		assertNull(QuotedPrintable.decodeQuotedPrintable("a=4".getBytes()));
	}
}
