package clock;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

import alarms.AlarmInfo;
import alarms.AlarmsProvider;
import alarms.CalendarDate;
import app.locale.Localizer;
import yo.alarm.lib.AlarmStateManager;
import yo.host.ui.alarm.RingtonePickerActivity;

/**
 * The list of alarms: each shows its time and week days and can be turned on or off, its time
 * changed (tap) or removed (long tap) and its sound picked; a button adds an alarm.
 */
public class AlarmFragment extends Fragment {
    /**
     * The app's own alarm sound.
     */
    public static final Uri YO_WINDOW_SOUND_URI = Uri.parse("content://" + AlarmsProvider.AUTHORITY + "/ringtones");
    private static String subtitle = "";

    private LinearLayout list;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            update();
        }
    };

    public static void setSubtitle(String value) {
        subtitle = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setPadding(24, 16, 24, 16);
        root.addView(subtitleView);
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button add = new Button(context);
        add.setText("+");
        add.setOnClickListener(v -> addAlarm());
        root.addView(add);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        requireContext().getContentResolver().registerContentObserver(AlarmsProvider.Alarms.CONTENT_URI, true, observer);
        update();
    }

    @Override
    public void onStop() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onStop();
    }

    private void addAlarm() {
        ContentValues cv = new ContentValues();
        cv.put("hour", 8);
        cv.put("minutes", 0);
        cv.put("daysofweek", 0);
        cv.put("enabled", 1);
        cv.put("ringtone", YO_WINDOW_SOUND_URI.toString());
        CalendarDate.insert(cv);
        AlarmStateManager.updateNextAlarms(requireContext());
    }

    private void updateAlarm(long alarmId, ContentValues values) {
        Context context = requireContext();
        Uri uri = ContentUris.withAppendedId(AlarmsProvider.Alarms.CONTENT_URI, alarmId);
        context.getContentResolver().update(uri, values, null, null);
        // A changed alarm is rescheduled from scratch: its pending instance is dropped first.
        context.getContentResolver().delete(AlarmsProvider.Instances.CONTENT_URI, "alarm_id=?", new String[]{String.valueOf(alarmId)});
        AlarmStateManager.updateNextAlarms(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) return;
        ContentValues values = new ContentValues();
        Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        values.put("ringtone", picked == null ? null : picked.toString());
        updateAlarm(requestCode, values);
    }

    private static String formatDays(int daysOfWeek) {
        if (daysOfWeek == 0) return "";
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((daysOfWeek & (1 << i)) == 0) continue;
            if (sb.length() > 0) sb.append(' ');
            // Bit 0 is Monday; Calendar counts Sunday as 1.
            sb.append(names[(i + 1) % 7 + 1]);
        }
        return sb.toString();
    }

    private void update() {
        if (list == null || getContext() == null) return;
        Context context = requireContext();
        list.removeAllViews();
        List<AlarmInfo> alarms = AlarmInfo.getAlarms(context.getContentResolver(), null);
        for (AlarmInfo alarm : alarms) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 24, 16);
            TextView time = new TextView(context);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);
            time.setText(DateFormat.getTimeFormat(context).format(c.getTime()) + "  " + formatDays(alarm.daysOfWeek));
            time.setTextSize(22);
            time.setOnClickListener(v -> new TimePickerDialog(context, (picker, hour, minutes) -> {
                ContentValues values = new ContentValues();
                values.put("hour", hour);
                values.put("minutes", minutes);
                updateAlarm(alarm.id, values);
            }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(context)).show());
            time.setOnLongClickListener(v -> {
                context.getContentResolver().delete(ContentUris.withAppendedId(AlarmsProvider.Alarms.CONTENT_URI, alarm.id), null, null);
                AlarmStateManager.updateNextAlarms(context);
                return true;
            });
            row.addView(time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Switch enabled = new Switch(context);
            enabled.setChecked(alarm.enabled);
            enabled.setOnCheckedChangeListener((button, checked) -> {
                ContentValues values = new ContentValues();
                values.put("enabled", checked ? 1 : 0);
                updateAlarm(alarm.id, values);
            });
            row.addView(enabled);
            // The picker answers the sound picked for the alarm whose id is the request code.
            Button sound = new Button(context);
            sound.setText(Localizer.get("Sound"));
            sound.setOnClickListener(v -> startActivityForResult(new Intent(context, RingtonePickerActivity.class)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone == null ? null : Uri.parse(alarm.ringtone)), (int) alarm.id));
            row.addView(sound);
            list.addView(row);
        }
    }
}
