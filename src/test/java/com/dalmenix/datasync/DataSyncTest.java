/*
 * Robolectric tests of the home activity. They check its version label and the buttons that open
 * the sync screen, a web page and an exit confirmation. They also check how the back key goes
 * through the navigation stack, and the about menu item. asked() reads the message of the newest
 * alert dialog.
 */
package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.shcandroid.ui.NavbarCtrl;
import com.shcandroid.ui.ViewItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity that has been
	 * created, started and resumed.
	 */
	private final DataSync home = Robolectric.buildActivity(DataSync.class).setup().get();

	private static String asked() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A ViewItem whose lifecycle hooks do nothing, so pushing it only adds an entry to the stack.
	 */
	private static class Item extends ViewItem {
		protected void onCreate() {}
		protected void onStart() {}
		protected void onStop() {}
		protected void onDestory() {}
	}

	@Test
	public void homeShowsTheVersionAndItsButtonsWork() {
		assertEquals("Version: 1.0", ((TextView) home.findViewById(R.id.lbVersion)).getText().toString());
		home.findViewById(R.id.btnSync).performClick();
		assertEquals(SyncActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btnHomepage).performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.homepage.example", web.getDataString());
		home.findViewById(R.id.btnExit).performClick();
		assertEquals("Exit DataSync?", asked());
		assertFalse(home.isFinishing());
		// Confirming the dialog ends the activity; idling the main looper runs any posted work
		// before finishing is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void backPopsOrRunsTheItemsHandlerAndAsksAtTheRoot() throws Exception {
		// m_nav is private, so reflection reaches the activity's navigation stack.
		Field f = DataSync.class.getDeclaredField("m_nav");
		f.setAccessible(true);
		NavbarCtrl nav = (NavbarCtrl) f.get(home);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		boolean[] ran = { false };
		Item withHandler = new Item();
		// An item may hold an onKeyBack Runnable in its attributes; back then runs it instead of
		// popping.
		withHandler.attributes().put("onKeyBack", (Runnable) () -> ran[0] = true);
		nav.pushItem(withHandler, null);
		nav.pushItem(new Item(), null);
		// The stack is the root plus two items (3); back pops the plain top item, leaving 2.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, nav.size());
		// The top item now has a handler, so back runs it and the size stays 2.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ran[0]);
		assertEquals(2, nav.size());
		nav.popItem();
		// No dialog has appeared so far; only back on the root item asks to exit.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Exit DataSync?", asked());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		// Menu item id 1 opens the about dialog.
		shadowOf(home).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DataSync v1.0", shadowOf(about).getMessage().toString());
	}
}
