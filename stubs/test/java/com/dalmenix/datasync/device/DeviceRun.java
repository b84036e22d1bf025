/*
 * The start: a Robolectric run that plays Android's part for DataSync and no more. It registers
 * the device stand-in, grants the manifest's permissions, mounts external storage
 * (-Ddevice.sdcard=<dir>), makes com.android.mms the default SMS app, launches DataSync, taps
 * Sync, creates the activity and the service that the app starts, accepts the default-SMS-app
 * switch when the app asks for it, and keeps the main looper running until the sync screen
 * finishes or -Drun.seconds (default 600) pass. It prints what the screens show. Not part of the
 * app.
 */
package com.dalmenix.datasync.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmenix.datasync.DataSync;
import com.dalmenix.datasync.R;
import com.dalmenix.datasync.SyncActivity;
import com.dalmenix.datasync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

	private static void print(String screen, View v) {
		if (v instanceof TextView) {
			System.out.println("[" + screen + "] " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(screen, ((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void print(Activity a) {
		print(a.getClass().getSimpleName(), a.getWindow().getDecorView());
	}

	/** Mounts dir as the external storage, also among the user's external directories. */
	public static void mount(File dir) {
		dir.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir(dir.getAbsolutePath());
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceProvider.register();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);

		String sdcard = System.getProperty("device.sdcard");
		File dir = sdcard == null || sdcard.isEmpty()
				? Files.createTempDirectory("sdcard").toFile() : new File(sdcard).getAbsoluteFile();
		mount(dir);
		System.out.println("[device] external storage " + dir);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
		System.out.println("[device] default SMS app: com.android.mms");

		Activity home = Robolectric.buildActivity(DataSync.class).setup().get();
		print(home);
		home.findViewById(R.id.btnSync).performClick();
		Activity sync = Robolectric.buildActivity(SyncActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		print(sync);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		System.out.println("[device] SyncService listens on port 48889");

		long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 600);
		AlertDialog shown = null;
		boolean stopped = false;
		while (!sync.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && "android.provider.Telephony.ACTION_CHANGE_DEFAULT".equals(started.getAction())) {
				ShadowTelephony.ShadowSms.setDefaultSmsPackage(started.getStringExtra("package"));
				System.out.println("[device] default SMS app: " + started.getStringExtra("package"));
			}
			if (!stopped && shadowOf(app).getNextStoppedService() != null) {
				service.destroy();
				stopped = true;
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != shown) {
				shown = dialog;
				System.out.println("[dialog] " + shadowOf(dialog).getMessage());
			}
			Thread.sleep(50);
		}
		System.out.println("[device] " + (sync.isFinishing() ? "the sync screen closed" : "time is up"));
		if (!stopped) {
			service.destroy();
		}
	}
}
