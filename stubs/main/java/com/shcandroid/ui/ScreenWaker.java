// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.ui;

import android.content.Context;
import android.os.PowerManager;

public class ScreenWaker {
	private final PowerManager.WakeLock m_lock;

	private ScreenWaker(PowerManager.WakeLock lock) {
		m_lock = lock;
	}

	public static ScreenWaker LockWake(Context context, String tag, int wakeLockLevel) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(wakeLockLevel, tag);
		lock.acquire();
		return new ScreenWaker(lock);
	}

	public void release() {
		if (m_lock.isHeld()) m_lock.release();
	}
}
