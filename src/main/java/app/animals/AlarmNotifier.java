/*
 * Posts and removes one ongoing, maximum-priority notification for a ringing alarm instance. show
 * builds it afresh each time under the fixed id 36, so a later call replaces the earlier
 * notification; hide and dispose cancel that same id. Its two actions send AlarmStateManager's
 * state-change broadcasts, and a tap reopens this activity's class.
 */
package app.animals;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import alarms.AlarmInstance;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;

/**
 * The notification of a ringing alarm (channel "alarms"), with Snooze and Dismiss actions; a tap
 * brings the app back.
 */
public class AlarmNotifier {
    private static final int NOTIFICATION_ID = 36;
    private static final String CHANNEL_ID = "alarms";
    private final Activity activity;

    public AlarmNotifier(Activity activity) {
        this.activity = activity;
    }

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent stateIntent(AlarmInstance instance, String tag, int state, int requestCode) {
        Intent intent = AlarmStateManager.createStateChangeIntent(activity.getApplicationContext(), tag, instance, state);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. The
        // distinct request codes 1 and 2 keep the Snooze and Dismiss PendingIntents apart even if
        // their intents otherwise match.
        return PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void show(AlarmInstance instance) {
        // A null instance posts nothing.
        if (instance == null) return;
        NotificationManager nm = manager();
        // Notification channels exist from API 26 on. The channel is created only when the manager
        // does not have it yet.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(activity, activity.getClass());
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Zero-padded: hour 7 and minutes 5 give 07:05.
        String time = String.format("%02d:%02d", instance.hour, instance.minutes);
        NotificationCompat.Builder b = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(instance.label == null || instance.label.isEmpty() ? "Alarm" : instance.label)
                .setContentText(time)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(activity, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, "Snooze", stateIntent(instance, "SNOOZE_notification", AlarmStateManager.SNOOZE_STATE, 1))
                .addAction(0, "Dismiss", stateIntent(instance, "DISMISS_notification", AlarmStateManager.DISMISSED_STATE, 2));
        nm.notify(NOTIFICATION_ID, b.build());
    }

    public void hide() {
        manager().cancel(NOTIFICATION_ID);
    }

    public void dispose() {
        hide();
    }
}
