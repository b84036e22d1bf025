package com.dalmenix.datasync;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The PC's side of one job: the job's thread as SyncAllocThread makes it, and a connection to it. */
public class PcPeer implements AutoCloseable {
	public final AbsSyncThread thread;
	private final Socket sock;
	private final InputStream in;
	private final OutputStream out;

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the job that uri names ("datasync://listfiles?", the port is added) and connects. */
	public static PcPeer start(String uri) throws Exception {
		int port = freePort();
		AbsSyncThread td = SyncAllocThread.getTargetThread(RuntimeEnvironment.getApplication(),
				Uri.parse(uri + "port=" + port), null);
		td.start();
		for (int i = 0; ; i++) {
			try {
				return new PcPeer(td, new Socket("127.0.0.1", port));
			} catch (IOException e) {
				if (i > 100) throw e;
				Thread.sleep(20);
			}
		}
	}

	PcPeer(AbsSyncThread td, Socket s) throws IOException {
		thread = td;
		sock = s;
		sock.setSoTimeout(10000);
		in = new BufferedInputStream(s.getInputStream());
		out = s.getOutputStream();
	}

	public PcPeer send(String line) throws IOException {
		return send((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public PcPeer send(byte[] data) throws IOException {
		out.write(data);
		out.flush();
		return this;
	}

	/** One line without "\n"; null at the end of the stream. */
	public String line() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) return b.size() == 0 ? null : b.toString("utf-8");
			b.write(c);
		}
		return b.toString("utf-8");
	}

	public byte[] bytes(int len) throws IOException {
		byte[] buf = new byte[len];
		for (int off = 0; off < len; ) {
			int r = in.read(buf, off, len - off);
			if (r < 0) throw new IOException("closed");
			off += r;
		}
		return buf;
	}

	/** Waits for the job's thread to end. */
	public void join() throws InterruptedException {
		thread.join(10000);
	}

	@Override
	public void close() throws IOException {
		sock.close();
	}
}
