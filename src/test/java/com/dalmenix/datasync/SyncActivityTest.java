/*
 * Checks SyncActivity under Robolectric: the Wi-Fi label filled in at creation, how SyncService is
 * started by the screen and stopped from it, and how notify_finish closes the screen with or
 * without an error message.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
	private static String wifiLine() {
		// Builds a fresh activity on each call, since the label is set during setup from the
		// WifiManager state at that moment.
		Activity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		return ((TextView) sync.findViewById(R.id.lbWifiInfo)).getText().toString();
	}

	@Test
	public void showsTheWifiAddressOrSaysThereIsNone() throws Exception {
		// No connection info is set yet, so the label falls back to the USB hint.
		assertEquals("Wi-Fi is not connected: connect by USB.", wifiLine());
		WifiInfo info = ShadowWifiInfo.newInstance();
		info.setInetAddress(InetAddress.getByName("192.168.1.5"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
		assertEquals("Wi-Fi address: 192.168.1.5", wifiLine());
	}

	@Test
	public void serviceListensUntilStopThenTheScreenCloses() throws Exception {
		Activity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// Creating the activity starts SyncService; the test builds the service from that same
		// intent, because Robolectric only records started services.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create();
		assertEquals("DataSync is waiting for the PC",
				shadowOf(service.get()).getLastForegroundNotification().tickerText.toString());
		assertEquals("0", SyncServiceTest.ask("hello"));

		// Stop only asks for the service to stop; destroying it is left to the test.
		sync.findViewById(R.id.btnStop).performClick();
		assertEquals(started.getComponent(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
		service.destroy();
		// Finishing follows the service's destruction through the main looper, so the test idles
		// the looper for up to about five seconds.
		for (int i = 0; i < 100 && !sync.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(sync.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void finishWithAnErrorShowsItFirst() {
		Activity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// An empty message finishes the screen at once without a dialog.
		SyncActivity.notify_finish(sync, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sync.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// A non-empty message is shown in a dialog, and the screen still finishes.
		SyncActivity.notify_finish(sync, "disk full");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("An error occurred: disk full",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(sync.isFinishing());
	}
}
