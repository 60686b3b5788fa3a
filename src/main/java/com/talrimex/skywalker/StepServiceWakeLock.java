/*
 * Holds at most one partial wake lock in a static field: acquire does nothing while a lock is
 * held, and release does nothing when none is held, so the calls need not come in exact pairs.
 */
package com.talrimex.skywalker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running (a partial wake lock) while the main tab is shown, so steps are counted
 * with the screen off.
 */
public class StepServiceWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null)
			return;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "skywalker:StepService");
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
