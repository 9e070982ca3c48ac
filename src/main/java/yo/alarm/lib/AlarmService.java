/*
 * Each start command plays the given ringtone on one RingtonePlayer, which is kept for the life of
 * the service. stop() ends the service, and onDestroy then releases the player and sends the done
 * broadcast. The static running flag lets callers check for ringing without binding.
 */
package yo.alarm.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import alarms.AlarmInstance;
import alarms.RingtonePlayer;

/**
 * Rings the firing alarm instance's ringtone until it is snoozed or dismissed, then tells the
 * app with a "deskclock.ALARM_DONE" broadcast.
 */
public class AlarmService extends Service {
    public static final String ALARM_DONE_ACTION = "deskclock.ALARM_DONE";
    public static boolean debug;
    /**
     * Static, so it can be read without a service instance; set on every start command and cleared
     * only in onDestroy.
     */
    private static boolean running;
    private RingtonePlayer player;

    public static boolean isRunning() {
        return running;
    }

    static void start(Context context, AlarmInstance instance) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("_id", instance.id);
        intent.putExtra("ringtone", instance.ringtone);
        context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, AlarmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Created on the first start only; a second start while ringing reuses the same player.
        if (player == null) player = new RingtonePlayer(getApplicationContext());
        // A null intent or a missing ringtone extra plays the silent uri instead of failing.
        String ringtone = intent == null ? null : intent.getStringExtra("ringtone");
        player.play(ringtone == null ? AlarmInstance.SILENT_URI : Uri.parse(ringtone));
        // The system does not restart the service after killing its process, so a killed ring
        // stays silent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (player != null) player.release();
        player = null;
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(ALARM_DONE_ACTION).setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
