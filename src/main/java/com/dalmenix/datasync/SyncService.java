/*
 * Runs a foreground service that listens on a fixed TCP port and hands each incoming connection to
 * a sync worker thread. ListenThread accepts sockets and starts one ClientThread per socket. The
 * client reads one URI line, lets SyncAllocThread choose an AbsSyncThread, starts it and reports
 * back whether it came up without a socket error. Stopping the service closes the listener, which
 * ends the accept loop and then stops the service.
 */
package com.dalmenix.datasync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.shcandroid.base64.Base64Encoder;
import com.shcandroid.ui.ScreenWaker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SyncService extends Service {
	private static final int LISTEN_PORT = 48889;
	private ListenThread m_tdListen;
	
	public SyncService() {
		super();
		m_tdListen = new ListenThread();
	}
	
	private class ClientThread extends Thread {
		private Socket m_csock;
		
		public ClientThread(Socket csock) {
			super();

			m_csock = csock;
		}
		
		@Override
		public void run() {
			try {
				AbsSyncThread td = null;
				
				BufferedReader ins = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
				BufferedWriter outs = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));

				// The first line is a URI naming the requested sync; a closed stream or an
				// unmatched URI gets reply "0".
				String line = ins.readLine();
				Uri uri = line != null ? Uri.parse(line) : null;
				if(uri != null)
					td = SyncAllocThread.getTargetThread(SyncService.this, uri, null);
				
				if(td != null) {
					td.start();
					synchronized (td) {						
						try {
							// Waits at most 10 seconds on the worker's monitor, returning earlier
							// if the worker notifies it, before checking its last socket error.
							td.wait(10000);
						}
						catch(InterruptedException ie) {}
					}

					// The reply is "1" on success, or "0:" followed by the Base64 error text.
					if (!"".equals(td.getLastSocketErr())) {
						outs.write(String.format("0:%s\n", 
								Base64Encoder.encode(td.getLastSocketErr(), "utf-8")));						
						outs.flush();						
					}			
					else {
						outs.write("1\n");
						outs.flush();
					}					
				}
				else {
					outs.write("0\n");
					outs.flush();
				} 
			} catch (IOException e) {
				Log.e(SyncService.class.getName(), "", e);
			} finally {		
				try {
					if (m_csock != null)
						m_csock.close();
				}
				catch (IOException e) {}
			}
		}
	}
	
	private class ListenThread extends Thread {
		private ServerSocket m_ssock;
		
		private void process() {
			try {
				m_ssock = new ServerSocket(LISTEN_PORT);
				// Zero means accept blocks with no time limit.
				m_ssock.setSoTimeout(0);
			} catch (IOException e) {
				Log.e(SyncService.class.getName(), "", e);
				SyncActivity.notify_finish(SyncService.this, e.getMessage());
				return;
			}
			
			Socket csock;
			while (!isInterrupted()) {
				try {
					csock = m_ssock.accept();
					// Each client socket gets a 15 second read timeout.
					csock.setSoTimeout(15000);
				}
				catch (IOException ioe) {
					Log.w(SyncService.class.getName(), "", ioe);
					// A failed accept is skipped. After close() this is how the loop reaches its
					// interrupt check and exits.
					continue;
				}
				
				ClientThread ctd = new ClientThread(csock);
				ctd.start();
			}
			
			SyncActivity.notify_finish(SyncService.this, null);
		}
		
		@Override
		public void run() {
			// A partial wake lock keeps the CPU running while listening. It is released and the
			// service stopped however process ends, including a failed bind.
			ScreenWaker sw = ScreenWaker.LockWake(
					SyncService.this, getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
			try {
				process();
			}
			finally {
				sw.release();
				SyncService.this.stopSelf();
			}
		}
		
		public void close() {
			// Interrupting alone does not unblock accept, so the server socket is closed as well.
			interrupt();
			try {
				if (m_ssock != null) m_ssock.close();
			}
			catch (Exception e) {}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		String msgServiceRun =
				getString(R.string.sync_service_running);
	
		Notification nf = new Notification(R.drawable.icon,
				msgServiceRun, System.currentTimeMillis());
		nf.setLatestEventInfo(this, msgServiceRun,
				msgServiceRun, PendingIntent.getActivity(this, 0,
						new Intent(this, SyncActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));
		// Foreground status with notification id 1 keeps the service running; tapping the
		// notification opens SyncActivity.
		startForeground(1, nf);
		m_tdListen.start();
	}

	@Override
	public void onDestroy() {
		m_tdListen.close();
		super.onDestroy();
	}
}
