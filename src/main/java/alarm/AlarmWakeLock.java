/*
 * Holds one partial wake lock for the whole app through the singleton instance. The lock is
 * created on the first acquire and reused after that, and all three methods are synchronized on
 * the instance.
 */
package alarm;

import android.content.Context;
import android.os.PowerManager;

import app.common.AppContext;

/**
 * Keeps the device awake while an alarm rings over the lock screen.
 */
public final class AlarmWakeLock {
    public static final AlarmWakeLock instance = new AlarmWakeLock();
    private PowerManager.WakeLock wakeLock;

    private AlarmWakeLock() {
    }

    public synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) AppContext.INSTANCE.context().getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken. The lock is not
            // reference counted, so one release() ends any number of acquires.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "yo:alarm");
            wakeLock.setReferenceCounted(false);
        }
        // The system releases the lock after 10 minutes (10 × 60 × 1000 = 600000 ms) if release()
        // is not called first.
        wakeLock.acquire(10 * 60 * 1000L);
    }

    public synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    public synchronized boolean isHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }
}
