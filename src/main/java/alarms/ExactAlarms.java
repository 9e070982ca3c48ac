package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Exact wake-up alarms, which from Android 12 need the user's permission.
 */
public final class ExactAlarms {
    private ExactAlarms() {
    }

    public static boolean canSchedule(Context context) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    /**
     * Wakes the device at the given time, exactly when allowed, else as near as the system lets.
     */
    public static void schedule(Context context, long timeMs, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (canSchedule(context)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
        }
    }
}
