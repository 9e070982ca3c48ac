package clock;

import android.util.Log;

/**
 * The alarm clock's debug log.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String format, Object... args) {
        Log.d("AlarmClock", args.length == 0 ? format : String.format(format, args));
    }
}
