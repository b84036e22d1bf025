package com.dalmenix.datasync;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	@Test
	public void homeShowsTheVersion() {
		DataSync home = Robolectric.buildActivity(DataSync.class).setup().get();
		assertEquals("Version: 1.0", ((TextView) home.findViewById(R.id.lbVersion)).getText().toString());
	}
}
