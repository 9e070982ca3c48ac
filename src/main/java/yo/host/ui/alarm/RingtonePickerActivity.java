/*
 * Shows a single-choice dialog of alarm sounds and returns the picked URI as the activity result.
 * The list has two fixed rows, Silence and YoWindow, followed by the system alarm ringtones from a
 * RingtoneManager cursor, so cursor row r sits at list position r + FIXED_ITEM_COUNT. Picking a
 * row previews its sound. OK maps the selected position back to a URI and sets RESULT_OK, while
 * cancel or back finish without a result. The activity also finishes in onStop, and the preview
 * player is released before destruction.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import alarms.RingtonePlayer;

import clock.AlarmFragment;

import clock.DebugLog;

import app.landscape.organizer2.SystemStrings;

import app.activity.BaseHostActivity;

import app.host.YoHost;

import app.diagnostics.CrashReporter;

import alarms.AlarmInstance;

import app.locale.Localizer;

import yo.app.R;

public class RingtonePickerActivity extends BaseHostActivity {
	public static final Uri yoWindowSoundUri = AlarmFragment.YO_WINDOW_SOUND_URI;
	private static int POSITION_SILENT = 0;
	private static int POSITION_YOWINDOW = POSITION_SILENT + 1;
	/**
	 * Silence is 0 and YoWindow is 1, so this is 2, the list offset of the first ringtone.
	 */
	private static int FIXED_ITEM_COUNT = POSITION_YOWINDOW + 1;
	private RingtoneManager ringtoneManager;
	private RingtonePlayer player;
	private int selectedPosition;

	/**
	 * Returns null after a toast when a ringtone row has no URI, so onPositiveClick then finishes
	 * without setting a result.
	 */
	private Intent createResultIntent(int position) {
		Intent result = new Intent();
		Uri ringtoneUri;
		if (position == POSITION_YOWINDOW) {
			ringtoneUri = yoWindowSoundUri;
		}
		else if (position == POSITION_SILENT) {
			ringtoneUri = AlarmInstance.SILENT_URI;
		}
		else {
			ringtoneUri = getUriForPosition(position);
		}
		if (ringtoneUri == null) {
			Toast.makeText(this, Localizer.get("Error"), Toast.LENGTH_SHORT).show();
			return null;
		}
		result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtoneUri);
		return result;
	}

	private Uri getUriForPosition(int position) {
		try {
			// List position 5 maps to cursor row 3; a StaleDataException is reported and turns
			// into null.
			return ringtoneManager.getRingtoneUri(position - FIXED_ITEM_COUNT);
		}
		catch (StaleDataException exception) {
			CrashReporter.recordException(exception);
			return null;
		}
	}

	private void onItemPicked(DialogInterface dialog, int position) {
		DebugLog.log("onClick: picked ringtone item=%d", position);
		// Remembered so that OK returns the last picked row and not the initial selection.
		selectedPosition = position;
		stopPreview();
		playSound(position);
	}

	private void onPositiveClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		Intent intent = createResultIntent(selectedPosition);
		if (intent != null) {
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	private void onNegativeClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		finish();
	}

	private void onCancelled(DialogInterface dialog) {
		dialog.dismiss();
		finish();
	}

	private void showPicker(Uri existingUri) {
		DebugLog.log("openDialog");
		Cursor cursor = ringtoneManager.getCursor();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Sized for the fixed rows plus one entry per cursor row; 10 ringtones give 12 entries.
		CharSequence[] ringToneTitles = new CharSequence[cursor.getCount() + FIXED_ITEM_COUNT];
		ringToneTitles[POSITION_SILENT] = Localizer.get("Silence");
		ringToneTitles[POSITION_YOWINDOW] = Localizer.get("YoWindow");
		Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		int selectedRingtone = -1;
		int defaultRingtone = -1;
		int selection;
		while (cursor.moveToNext()) {
			// Column 1 is the title column of the RingtoneManager cursor.
			String title = cursor.getString(1);
			ringToneTitles[cursor.getPosition() + FIXED_ITEM_COUNT] = title;
			Uri ringToneUri = ringtoneManager.getRingtoneUri(cursor.getPosition());
			// defaultRingtone is set when a row matches the default alarm URI.
			if (ringToneUri != null) {
				if (ringToneUri.equals(existingUri)) {
					// When several rows match, the later row wins.
					selectedRingtone = cursor.getPosition();
				}
				if (ringToneUri.equals(defaultUri)) {
					defaultRingtone = cursor.getPosition();
				}
			}
		}
		DebugLog.log("openDialog: ringToneTitle count=%d", ringToneTitles.length);
		// With no matching row the selection falls back to YoWindow when that URI matches, to the
		// default alarm ringtone when no URI was given, and otherwise to Silence.
		if (selectedRingtone == -1) {
			if (yoWindowSoundUri.equals(existingUri)) {
				selection = POSITION_YOWINDOW;
			}
			else if (existingUri == null && defaultRingtone != -1) {
				// Default ringtone, if there is no pre selection
				selection = defaultRingtone + FIXED_ITEM_COUNT;
			}
			else {
				selection = POSITION_SILENT;
			}
		}
		else {
			selection = selectedRingtone + FIXED_ITEM_COUNT;
		}
		// Stored so that pressing OK without picking returns the preselected row.
		selectedPosition = selection;

		builder.setSingleChoiceItems(ringToneTitles, selection, this::onItemPicked);
		builder.setTitle(SystemStrings.getSystemString("ringtone_picker_title", Localizer.get("Ringtones")));
		builder.setPositiveButton(android.R.string.ok, this::onPositiveClick);
		builder.setNegativeButton(android.R.string.cancel, this::onNegativeClick);
		builder.setOnCancelListener(this::onCancelled);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void playSound(int position) {
		DebugLog.log("playSound: position=%d", position);
		Uri uri;
		if (position == POSITION_YOWINDOW) {
			uri = yoWindowSoundUri;
		}
		else if (position == POSITION_SILENT) {
			// Silence has no sound to preview.
			return;
		}
		else {
			uri = getUriForPosition(position);
		}
		if (uri == null) {
			Toast.makeText(RingtonePickerActivity.this, Localizer.get("Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		player.play(uri);
	}

	private void stopPreview() {
		if (player != null) {
			player.stop();
		}
	}

	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.empty_activity);
		Uri existingUri = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
		ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
		showPicker(existingUri);
		// A preview starts only from a user pick, which is handled after initContent returns, so
		// creating the player after the dialog is shown is enough.
		player = new RingtonePlayer(getApplicationContext());
	}

	@Override
	protected void onPreDestroy() {
		// Releasing here frees the player's resources; clearing the field makes a later
		// stopPreview skip it.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stops any preview still playing when the activity becomes visible again.
		stopPreview();
	}

	@Override
	protected void onStop() {
		stopPreview();
		// Leaving the screen ends the picker with whatever result has been set, so a hidden picker
		// is never resumed.
		finish();
		super.onStop();
	}

	public RingtonePickerActivity() {
		super(YoHost.getInstance().launchListener);
	}
}
