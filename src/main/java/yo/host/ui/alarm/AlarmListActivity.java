/*
 * Shows the alarm list fragment in a screen whose transparent toolbar navigation button acts as
 * back. initContent sets the title and subtitle and inserts a default alarm row in one launch
 * mode. It switches to immersive mode when the model asks for full-screen activities. The static
 * launchers all start the activity with CLEAR_TOP and optionally pass an alarm URI as intent data.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import alarms.CalendarDate;

import app.host.YoHost;

import app.activity.BaseHostActivity;

import clock.AlarmFragment;

import yo.app.R;

import config.LaunchMode;

import app.locale.Localizer;

import yo.lib.mp.model.YoModel;

public class AlarmListActivity extends BaseHostActivity {
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.alarms_list);

		setTitle("YoWindow " + Localizer.get("Alarm Clock"));
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);
		toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		AlarmFragment.setSubtitle(Localizer.get("Wake up to the sounds of YoWindow"));
		if (LaunchMode.mode == 1L) {
			insertDefaultAlarm();
		}
		if (YoModel.getToForceFullScreenActivities()) {
			View decorView = getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
			// The immersive bit is OR-ed into the current value, so existing system UI flags are
			// kept.
			decorView.setSystemUiVisibility(flags);
		}
	}

	private void onNavigationClick(View view) {
		onBackPressed();
	}

	private void insertDefaultAlarm() {
		// The seeded row is disabled, silent of vibration and unlabeled, set for 8:00 with the
		// days value 31 and the app's ringtone provider URI.
		ContentValues cv = new ContentValues();
		cv.put("hour", 8);
		cv.put("minutes", 0);
		cv.put("daysofweek", 31);
		cv.put("enabled", 0);
		cv.put("vibrate", 0);
		cv.put("label", "");
		cv.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
		cv.put("delete_after_use", 0);
		CalendarDate.insert(cv);
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new AlarmFragment();
	}

	public AlarmListActivity() {
		// The base class gets the host launch listener and places the fragment into the
		// R.id.content container.
		super(YoHost.getInstance().launchListener, R.id.content);
	}

	public static void launch (Activity activity) {
		launchWithUri(activity, null);
	}

	public static void open(Activity activity, Uri alarmUri) {
		launchWithUri(activity, alarmUri);
	}

	public static void launchWithUri(Activity activity, Uri alarmUri) {
		Intent intent = new Intent(activity, AlarmListActivity.class);
		// With CLEAR_TOP an existing instance is brought forward and the activities above it are
		// closed, so the task gains no second copy.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (alarmUri != null) {
			intent.setData(alarmUri);
		}
		activity.startActivity(intent);
	}
}
