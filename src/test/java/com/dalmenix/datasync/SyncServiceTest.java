/*
 * Creates SyncService under Robolectric before each test and destroys it after, then talks to it
 * as a PC would: one request line to port 48889, one answer line back. A deviceinfo request
 * answers "1" and a $hello line is then read on the port the request named; an unknown job or a
 * request without a port answers "0"; a port already bound answers "0:" plus Base64 text.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.shcandroid.base64.Base64Decoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	private ServiceController<SyncService> service;

	@Before
	public void startService() {
		service = Robolectric.buildService(SyncService.class).create();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	/** What the service answers to one line sent to port 48889. */
	static String ask(String line) throws Exception {
		// The service may not be listening yet right after create, so a refused connection is
		// retried 20 ms later; at i = 101 the 102nd refusal is rethrown, roughly 2 s in.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 48889)) {
				s.setSoTimeout(15000);
				Writer w = new OutputStreamWriter(s.getOutputStream(), "utf-8");
				w.write(line + "\n");
				w.flush();
				return new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8")).readLine();
			} catch (java.net.ConnectException e) {
				if (i > 100) throw e;
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void deviceInfoJobIsReadyOnItsPort() throws Exception {
		ShadowBuild.setModel("a:b\r\nc");
		int port = PcPeer.freePort();
		assertEquals("1", ask("datasync://deviceinfo?port=" + port));
		try (PcPeer pc = new PcPeer(null, new Socket("127.0.0.1", port))) {
			String line = pc.line();
			// Index 7 is just past "$hello:", so no later colon may appear: the model "a:b\r\nc"
			// must arrive as abc, with its colon, CR and LF dropped.
			assertTrue(line, line.startsWith("$hello:version=1;model=abc;") && line.indexOf(':', 7) < 0);
			pc.send("$bye:");
		}
	}

	@Test
	public void unknownOrMissingUriIsRefused() throws Exception {
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			assertEquals("0", ask("datasync://nothing?port=" + PcPeer.freePort()));
			// The service must cope with this connection that sends no line and still answer the
			// next request.
			new Socket("127.0.0.1", 48889).close(); // a PC that only checks that the phone listens
			assertEquals("0", ask("datasync://deviceinfo"));
			// Joining these threads first lets any exception they throw reach the handler before
			// the check below.
			for (Thread t : Thread.getAllStackTraces().keySet()) { // the client threads end
				if (t.getClass().getName().equals(SyncService.class.getName() + "$ClientThread")) t.join(5000);
			}
			assertEquals(List.of(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void takenPortGivesTheErrorInBase64() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			long asked = System.currentTimeMillis();
			String answer = ask("datasync://listfiles?port=" + taken.getLocalPort());
			assertTrue("answered once the job knows, not after the 10 s wait",
					System.currentTimeMillis() - asked < 5000);
			assertTrue(answer, answer.startsWith("0:"));
			// The stub decoder gives "" for invalid Base64, so this also checks that the text
			// after "0:" decodes.
			assertTrue(Base64Decoder.decode(answer.substring(2), "utf-8").length() > 0);
		}
	}
}
