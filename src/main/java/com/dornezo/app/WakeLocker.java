package com.dornezo.app;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on while an alarm or interval rings.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // A lock still held from an earlier acquire is let go first, so only one is ever held.
        release();
        // Call release when ringing ends. ON_AFTER_RELEASE keeps the screen lit a little longer
        // after that.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "dornezo:WakeLock");
        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock is held.
     */
    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        // Cleared even after a release, so a second release call does nothing.
        wakeLock = null;
    }
}
