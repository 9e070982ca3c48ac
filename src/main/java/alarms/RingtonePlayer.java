package alarms;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays one ringtone at a time, as an alarm sound.
 */
public class RingtonePlayer {
    private final Context context;
    private Ringtone ringtone;

    public RingtonePlayer(Context context) {
        this.context = context;
    }

    /**
     * Stops what plays and plays the given sound; the silent URI plays nothing.
     */
    public void play(Uri uri) {
        stop();
        if (uri == null || AlarmInstance.SILENT_URI.equals(uri)) return;
        ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone == null) return;
        ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        ringtone.play();
    }

    public void stop() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
    }

    public void release() {
        stop();
    }
}
