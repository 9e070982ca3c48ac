/*
 * onReceive acts on change_state broadcasts built by createStateChangeIntent. Their data uri names
 * the instance, and their int extra names the target state. Fire broadcasts are scheduled with
 * AlarmManager.setAlarmClock, using the instance id as the request code. updateNextAlarms matches
 * the instances table to the alarms table after any change.
 */
package yo.alarm.lib;

import alarm.AlarmController;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.List;

import alarms.AlarmInfo;
import alarms.AlarmInstance;
import alarms.AlarmsProvider;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Moves alarm instances through their states. Each enabled alarm has one scheduled instance at
 * its next time; when it fires, the alarm rings (AlarmService) and the app opens over the lock
 * screen; snoozing moves it ten minutes on, dismissing removes it and schedules the alarm's next
 * time (a one-time alarm is turned off).
 */
public class AlarmStateManager extends BroadcastReceiver {
    public static final int SCHEDULED_STATE = 0;
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;

    public static final String ALARM_TRIGGERED_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";
    private static final String CHANGE_STATE_ACTION = "change_state";
    private static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final long SNOOZE_MS = 10 * 60 * 1000L;

    public static boolean debug;
    /**
     * Told of each state change: category, action, label.
     */
    public static Function3<String, String, String, Unit> eventTracker;

    /**
     * Intent.filterEquals compares action, data and categories. The per-instance data uri
     * therefore keeps each instance's PendingIntent separate.
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(context, AlarmStateManager.class);
        intent.setAction(CHANGE_STATE_ACTION);
        intent.setData(instance.getUri());
        intent.addCategory(tag);
        intent.putExtra(ALARM_STATE_EXTRA, state);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CHANGE_STATE_ACTION.equals(intent.getAction()) || intent.getData() == null) return;
        ContentResolver cr = context.getContentResolver();
        AlarmInstance instance = AlarmInstance.getInstance(cr, ContentUris.parseId(intent.getData()));
        if (instance == null) return;
        // A missing extra gives -1, which matches no branch below, so the event is only tracked.
        int state = intent.getIntExtra(ALARM_STATE_EXTRA, -1);
        if (eventTracker != null) {
            // Only the first category is reported; "" when the intent has none.
            String category = intent.getCategories() == null ? "" : intent.getCategories().iterator().next();
            eventTracker.invoke("Alarm", String.valueOf(state), category);
        }
        if (state == FIRED_STATE) {
            setState(cr, instance, FIRED_STATE);
            AlarmService.start(context, instance);
            AlarmController host = AlarmController.getInstance();
            // An active main window is told directly. The ringing has already started either way.
            if (host != null && host.isMainWindowActive) {
                host.onAlarmStarted.dispatch(instance);
                return;
            }
            Intent open = new Intent(ALARM_TRIGGERED_ACTION);
            open.setClassName(context, "yo.activity.MainActivity");
            open.putExtra("_id", instance.id);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } else if (state == SNOOZE_STATE) {
            AlarmService.stop(context);
            // The snooze counts from now, not from the alarm time. An alarm at 7:00 snoozed at
            // 7:02 rings at 7:12.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis() + SNOOZE_MS);
            ContentValues values = timeValues(c);
            values.put("alarm_state", SNOOZE_STATE);
            cr.update(instance.getUri(), values, null, null);
            // The row is re-read after the update so the scheduled instance carries the new
            // values.
            instance = AlarmInstance.getInstance(cr, instance.id);
            schedule(context, instance, c.getTimeInMillis());
        } else if (state == DISMISSED_STATE) {
            AlarmService.stop(context);
            cr.delete(instance.getUri(), null, null);
            ContentValues values = new ContentValues();
            values.put("enabled", 0);
            // The daysofweek=0 selection turns off only one-time alarms. updateNextAlarms then
            // gives a repeating alarm a new instance, since this one was just deleted.
            cr.update(ContentUris.withAppendedId(AlarmsProvider.Alarms.CONTENT_URI, instance.alarmId), values, "daysofweek=0", null);
            updateNextAlarms(context);
        }
    }

    private static void setState(ContentResolver cr, AlarmInstance instance, int state) {
        ContentValues values = new ContentValues();
        values.put("alarm_state", state);
        cr.update(instance.getUri(), values, null, null);
    }

    private static ContentValues timeValues(Calendar c) {
        ContentValues values = new ContentValues();
        values.put("year", c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so the stored month runs 0 to 11.
        values.put("month", c.get(Calendar.MONTH));
        values.put("day", c.get(Calendar.DAY_OF_MONTH));
        values.put("hour", c.get(Calendar.HOUR_OF_DAY));
        values.put("minutes", c.get(Calendar.MINUTE));
        return values;
    }

    /**
     * The next time the alarm rings after now: its hour and minute today or on a later day, on
     * one of its week days (bit 0 is Monday) when it has any.
     */
    public static Calendar nextAlarmTime(AlarmInfo alarm, Calendar now) {
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed. With now at 8:00:30, an 8:00 alarm gives 8:00:00,
        // which is not after now, so it moves to tomorrow.
        if (!c.after(now)) c.add(Calendar.DAY_OF_YEAR, 1);
        if (alarm.daysOfWeek != 0) {
            for (int i = 0; i < 7; i++) {
                // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday (2) maps to 0 and Sunday
                // (1) to 6. For a Monday-only alarm that falls on Saturday (5), the loop steps to
                // Sunday (6), then Monday (0), and breaks.
                int mondayBased = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if ((alarm.daysOfWeek & (1 << mondayBased)) != 0) break;
                c.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return c;
    }

    /**
     * Gives each enabled alarm an instance at its next time, and drops the instances of the
     * alarms that were turned off or removed.
     */
    public static void updateNextAlarms(Context context) {
        ContentResolver cr = context.getContentResolver();
        List<AlarmInstance> instances = AlarmInstance.getInstances(cr, null);
        List<AlarmInfo> alarms = AlarmInfo.getAlarms(cr, null);
        // An instance survives when any enabled alarm has its alarmId. The pending fire is
        // cancelled before the row is deleted.
        for (AlarmInstance instance : instances) {
            boolean keep = false;
            for (AlarmInfo alarm : alarms) {
                if (alarm.id == instance.alarmId && alarm.enabled) keep = true;
            }
            if (!keep) {
                cancel(context, instance);
                cr.delete(instance.getUri(), null, null);
            }
        }
        for (AlarmInfo alarm : alarms) {
            if (!alarm.enabled) continue;
            // An alarm that already has an instance, such as a snoozed one, keeps it, so its time
            // is not overwritten.
            if (!AlarmInstance.getInstances(cr, "alarm_id=?", String.valueOf(alarm.id)).isEmpty()) continue;
            Calendar c = nextAlarmTime(alarm, Calendar.getInstance());
            ContentValues values = timeValues(c);
            values.put("alarm_id", alarm.id);
            values.put("vibrate", alarm.vibrate ? 1 : 0);
            values.put("label", alarm.label);
            values.put("ringtone", alarm.ringtone);
            values.put("alarm_state", SCHEDULED_STATE);
            Uri uri = cr.insert(AlarmsProvider.Instances.CONTENT_URI, values);
            schedule(context, AlarmInstance.getInstance(cr, ContentUris.parseId(uri)), c.getTimeInMillis());
        }
    }

    private static PendingIntent firePendingIntent(Context context, AlarmInstance instance) {
        Intent intent = createStateChangeIntent(context, "FIRE", instance, FIRED_STATE);
        // The request code is the instance id cast to int. cancel builds an equal intent, so it
        // finds the PendingIntent that schedule registered.
        return PendingIntent.getBroadcast(context, (int) instance.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context context, AlarmInstance instance, long timeMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // There is no show intent, so the clock info carries only the trigger time.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(timeMs, null), firePendingIntent(context, instance));
    }

    private static void cancel(Context context, AlarmInstance instance) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(firePendingIntent(context, instance));
    }
}
