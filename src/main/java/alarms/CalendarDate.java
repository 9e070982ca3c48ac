/*
 * Inserts one alarm row through the content resolver and returns the new row's URI as
 * AlarmsProvider.insert builds it.
 */
package alarms;

import android.content.ContentValues;
import android.net.Uri;

import app.common.AppContext;

/**
 * Adds an alarm to the alarm store.
 */
public final class CalendarDate {
    private CalendarDate() {
    }

    public static Uri insert(ContentValues values) {
        return AppContext.INSTANCE.context().getContentResolver().insert(AlarmsProvider.Alarms.CONTENT_URI, values);
    }
}
