/*
 * Maps rows of the alarms table to plain AlarmInfo objects. getAlarms queries the store's alarms
 * URI, and fromCursor copies each row's columns by name, turning the integer flags into booleans.
 */
package alarms;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An alarm the user set: its time, week days (bit 0 is Monday), whether it is on, and how it
 * rings.
 */
public class AlarmInfo {
    public long id;
    public int hour;
    public int minutes;
    public int daysOfWeek;
    public boolean enabled;
    public boolean vibrate;
    public String label;
    public String ringtone;

    /**
     * Reads the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException for a
     * missing column, and enabled and vibrate are true for any non-zero value.
     */
    static AlarmInfo fromCursor(Cursor c) {
        AlarmInfo a = new AlarmInfo();
        a.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        a.hour = c.getInt(c.getColumnIndexOrThrow("hour"));
        a.minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
        a.daysOfWeek = c.getInt(c.getColumnIndexOrThrow("daysofweek"));
        a.enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) != 0;
        a.vibrate = c.getInt(c.getColumnIndexOrThrow("vibrate")) != 0;
        a.label = c.getString(c.getColumnIndexOrThrow("label"));
        a.ringtone = c.getString(c.getColumnIndexOrThrow("ringtone"));
        return a;
    }

    /**
     * The alarms matching the selection (all of them for null), in time order.
     */
    public static List<AlarmInfo> getAlarms(ContentResolver cr, String selection, String... selectionArgs) {
        List<AlarmInfo> result = new ArrayList<>();
        // Selection arguments are passed only together with a selection. Rows sort by hour and
        // then minutes, so 6:30 comes before 7:05, and try-with-resources closes the cursor.
        try (Cursor c = cr.query(AlarmsProvider.Alarms.CONTENT_URI, null, selection,
                selection == null ? null : selectionArgs, "hour, minutes")) {
            // A null cursor from the resolver gives an empty list.
            if (c == null) return result;
            while (c.moveToNext()) result.add(fromCursor(c));
        }
        return result;
    }

    @Override
    public String toString() {
        return "AlarmInfo(id=" + id + ", " + hour + ":" + minutes + ", enabled=" + enabled + ")";
    }
}
