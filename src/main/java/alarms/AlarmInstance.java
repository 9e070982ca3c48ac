/*
 * Maps rows of the instances table to AlarmInstance objects and looks them up in the alarm store.
 * getInstance reads one row through the item URI (the instances URI plus the id), and getInstances
 * reads every row matching a selection. Both copy each row by column name in fromCursor, and
 * getUri builds the same item URI from a loaded instance's id.
 */
package alarms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One scheduled ringing of an alarm: its date and time and its state (see
 * yo.alarm.lib.AlarmStateManager).
 */
public class AlarmInstance {
    /**
     * The ringtone value of an alarm that rings silently.
     */
    public static final Uri SILENT_URI = Uri.EMPTY;

    public long id;
    public long alarmId;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minutes;
    public boolean vibrate;
    public String label;
    public String ringtone;
    public int state;

    /**
     * Reads the cursor's current row, where alarm_id links the instance to its alarm row. A
     * missing column makes getColumnIndexOrThrow throw.
     */
    static AlarmInstance fromCursor(Cursor c) {
        AlarmInstance a = new AlarmInstance();
        a.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        a.alarmId = c.getLong(c.getColumnIndexOrThrow("alarm_id"));
        a.year = c.getInt(c.getColumnIndexOrThrow("year"));
        a.month = c.getInt(c.getColumnIndexOrThrow("month"));
        a.day = c.getInt(c.getColumnIndexOrThrow("day"));
        a.hour = c.getInt(c.getColumnIndexOrThrow("hour"));
        a.minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
        a.vibrate = c.getInt(c.getColumnIndexOrThrow("vibrate")) != 0;
        a.label = c.getString(c.getColumnIndexOrThrow("label"));
        a.ringtone = c.getString(c.getColumnIndexOrThrow("ringtone"));
        a.state = c.getInt(c.getColumnIndexOrThrow("alarm_state"));
        return a;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(AlarmsProvider.Instances.CONTENT_URI, id);
    }

    /**
     * The instance with this id, or null.
     */
    public static AlarmInstance getInstance(ContentResolver cr, long id) {
        // With the item URI, the provider adds an _id=? condition, so at most one row matches.
        try (Cursor c = cr.query(ContentUris.withAppendedId(AlarmsProvider.Instances.CONTENT_URI, id), null, null, null, null)) {
            // Returns null both for a null cursor and when no row has that id.
            if (c == null || !c.moveToFirst()) return null;
            return fromCursor(c);
        }
    }

    /**
     * The instances matching the selection (all of them for null).
     */
    public static List<AlarmInstance> getInstances(ContentResolver cr, String selection, String... selectionArgs) {
        List<AlarmInstance> result = new ArrayList<>();
        try (Cursor c = cr.query(AlarmsProvider.Instances.CONTENT_URI, null, selection,
                selection == null ? null : selectionArgs, null)) {
            if (c == null) return result;
            while (c.moveToNext()) result.add(fromCursor(c));
        }
        return result;
    }

    @Override
    public String toString() {
        // The month is printed one higher than it is stored, so a stored 11 prints as 12.
        return "AlarmInstance(id=" + id + ", alarmId=" + alarmId + ", " + year + "-" + (month + 1) + "-" + day + " "
                + hour + ":" + minutes + ", state=" + state + ")";
    }
}
