package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Makes the app's pending intents. Android 12 and later refuse a pending intent that says neither
 * FLAG_IMMUTABLE nor FLAG_MUTABLE, so one that says neither is made immutable.
 */
public final class PendingIntentFactory {
    private PendingIntentFactory() {
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withMutability(flags));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withMutability(flags));
    }

    /**
     * A pending intent that opens an activity.
     */
    public static PendingIntent create(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags);
    }

    private static int withMutability(int flags) {
        if ((flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0) {
            return flags;
        }
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
