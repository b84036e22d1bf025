/*
 * Runs one sync job on its own thread. run() opens a server socket on the given port and wakes the
 * thread that called start(), which then reads getLastSocketErr(). It then accepts one connection
 * within 15 seconds and hands the buffered streams to the subclass's process(). Subclasses talk
 * through the protected helpers: they write UTF-8 lines and raw byte runs to m_sout, and read
 * lines, expected replies or exact byte counts from m_sin. Each helper turns an IOException into
 * SocketDataTransferException.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One sync job: listens on its own port, serves one connection of the PC with process(), and
 * ends. Lines are UTF-8 text ending in "\n"; raw bytes travel on the same streams.
 */
public abstract class AbsSyncThread extends Thread {

	/**
	 * Declared by process(); run() logs it like the other job exceptions and then ends the job.
	 */
	public static class LocalException extends Exception {
		private static final long serialVersionUID = 1L;

		public LocalException(String msg) {
			super(msg);
		}

		public LocalException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/** The PC answered something other than what was expected. */
	public static class RemoteException extends Exception {
		private static final long serialVersionUID = 1L;

		public RemoteException(String msg) {
			super(msg);
		}
	}

	/**
	 * Wraps each IOException raised in the stream helpers below, so process() deals with one
	 * transfer failure type.
	 */
	public static class SocketDataTransferException extends Exception {
		private static final long serialVersionUID = 1L;

		public SocketDataTransferException(Throwable cause) {
			super(cause);
		}
	}

	/** A record sent as one line: getCmdTag() followed by toSyncInfoLine(). */
	public static abstract class AbsSyncObj {
		public abstract String toSyncInfoLine();

		public abstract String getCmdTag();
	}

	protected Context m_context;
	/**
	 * Set in run() only once a connection is accepted, so the send helpers work only while
	 * process() runs.
	 */
	protected OutputStream m_sout;
	private InputStream m_sin;
	private int m_localPort;
	private Runnable m_onReleaseCallback;
	/**
	 * Stays "" unless the ServerSocket cannot be created; it is written before wakeStarter(), so
	 * the woken starter sees it.
	 */
	private String m_lastSocketErr = "";
	private Thread m_starter;

	public AbsSyncThread(Context context, int localPort, Runnable onReleaseCallback) {
		super();
		m_context = context;
		m_localPort = localPort;
		m_onReleaseCallback = onReleaseCallback;
	}

	/** "" when the thread listens, else the reason it could not. */
	public String getLastSocketErr() {
		return m_lastSocketErr;
	}

	@Override
	public synchronized void start() {
		// Recorded before super.start(), so run() finds it set when it calls wakeStarter().
		m_starter = Thread.currentThread();
		super.start();
	}

	/** Wakes the starter, which waits on this thread (up to 10 s) to learn whether it listens. */
	private void wakeStarter() {
		// Polls in 10 ms steps, at most 100 times (about one second), while the starter is still
		// RUNNABLE, that is, not yet waiting, because a notify sent before it waits would be lost.
		for (int i = 0; i < 100 && m_starter.getState() == State.RUNNABLE; i++) {
			try {
				sleep(10);
			} catch (InterruptedException e) {}
		}
		// notifyAll needs the monitor of this, the object the starter waits on.
		synchronized (this) {
			notifyAll();
		}
	}

	protected abstract void process() throws LocalException, RemoteException,
			SocketDataTransferException;

	@Override
	public void run() {
		ServerSocket ssock = null;
		Socket csock = null;
		try {
			try {
				ssock = new ServerSocket(m_localPort);
				// If the PC never connects, accept() throws a SocketTimeoutException, an
				// IOException, which is logged below.
				ssock.setSoTimeout(15000);
			} catch (IOException e) {
				// Some IOExceptions carry no message; toString() then gives at least the class
				// name, so a failure never reads as "".
				m_lastSocketErr = e.getMessage() == null ? e.toString() : e.getMessage();
				return;
			} finally {
				// Runs on both outcomes, so the starter is woken whether or not the port opened.
				wakeStarter();
			}
			csock = ssock.accept();
			csock.setSoTimeout(15000);
			// The listening socket is closed right after the first connection, so the job serves
			// one connection and frees the port; nulling it keeps the finally from closing it
			// again.
			ssock.close();
			ssock = null;
			m_sin = new BufferedInputStream(csock.getInputStream());
			m_sout = new BufferedOutputStream(csock.getOutputStream());
			process();
			// Whatever process() left buffered is flushed only when it returns normally.
			m_sout.flush();
		} catch (LocalException | RemoteException | SocketDataTransferException | IOException e) {
			Log.e(getClass().getName(), "", e);
		} finally {
			try {
				if (ssock != null) ssock.close();
				if (csock != null) csock.close();
			} catch (IOException e) {}
			// Runs after both sockets are closed, also when the port could not be opened, since
			// the early return still passes through this finally.
			if (m_onReleaseCallback != null)
				m_onReleaseCallback.run();
		}
	}

	protected void sendBytes(byte[] buf, int off, int len, boolean flush)
			throws SocketDataTransferException {
		try {
			m_sout.write(buf, off, len);
			if (flush)
				m_sout.flush();
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}

	protected void sendContentLine(String line, boolean flush) throws SocketDataTransferException {
		try {
			// Appends the terminator and encodes as UTF-8; "$end:" goes out as 6 bytes.
			byte[] data = (line + "\n").getBytes("utf-8");
			sendBytes(data, 0, data.length, flush);
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}

	protected void sendCommand(String cmd, String arg, boolean flush) throws SocketDataTransferException {
		// Command and argument are joined with no separator, so cmd carries its own colon, as in
		// "$block:" + "8192".
		sendContentLine(cmd + arg, flush);
	}

	/** Each chunk read goes as "$block:<len>" and its bytes, then the "." line. */
	protected void sendStreamContent(InputStream in, boolean flush) throws SocketDataTransferException {
		byte[] buf = new byte[8192];
		try {
			int rlen;
			// Zero-length reads are skipped, so no "$block:0" is sent; a 10000-byte stream read in
			// full buffers goes as "$block:8192", 8192 bytes, "$block:1808", 1808 bytes, then ".".
			while ((rlen = in.read(buf)) >= 0) {
				if (rlen == 0)
					continue;
				sendCommand("$block:", String.valueOf(rlen), false);
				sendBytes(buf, 0, rlen, false);
			}
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
		sendStreamContentEnd(flush);
	}

	protected void sendStreamContentEnd(boolean flush) throws SocketDataTransferException {
		sendContentLine(".", flush);
	}

	/** One line without its "\n" (and "\r"). */
	protected String readCommand() throws SocketDataTransferException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int c;
			// Reads one byte at a time so nothing after the "\n" is consumed and raw bytes that
			// follow stay for readBytes(); decoding the whole line at once keeps multi-byte UTF-8
			// characters intact.
			while ((c = m_sin.read()) != '\n') {
				if (c < 0)
					throw new IOException("connection closed");
				line.write(c);
			}
			String s = line.toString("utf-8");
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}

	protected String readFeedback(String expected) throws SocketDataTransferException, RemoteException {
		return readFeedback(new String[] { expected });
	}

	protected String readFeedback(String[] expected) throws SocketDataTransferException, RemoteException {
		String line = readCommand();
		// Matches by prefix in the given order, so expecting "$file:" accepts "$file:123" and
		// returns the whole line; any other line becomes a RemoteException carrying it.
		for (String e : expected) {
			if (line.startsWith(e))
				return line;
		}
		throw new RemoteException(line);
	}

	/** Exactly len bytes into buf. */
	protected void readBytes(byte[] buf, int len) throws SocketDataTransferException {
		try {
			int off = 0;
			// Loops because read() may return fewer bytes than asked; an early end of stream fails
			// instead of leaving buf partly filled.
			while (off < len) {
				int rlen = m_sin.read(buf, off, len - off);
				if (rlen < 0)
					throw new IOException("connection closed");
				off += rlen;
			}
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
	}
}
