/*
 * Shows eleven radio rows from 0% to 100% in steps of ten and writes the picked volume straight
 * into SoundOptions on click.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.Localizer;
import yo.app.R;
import yo.lib.mp.model.options.SoundOptions;

@SuppressLint("NewApi")
public class SoundVolumeFragment extends OptionsStepFragment {
	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Action ids 0..10 stand for tenths of the full volume
		float volume = (int)action.getId() / 10f;
		SoundOptions.INSTANCE.setVolume(volume);
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		float volume = SoundOptions.INSTANCE.getVolume() * 100;
		// The bound 10 + 1 yields ids 0 to 10 inclusive.
		for (int i = 0; i < 10 + 1; i++) {
			int percent = i * 10;
			String title = (int)Math.floor(percent) + "%";
			GuidedAction action = new GuidedAction.Builder()
				.id(i)
				.title(title)
				.checkSetId(1)
				.build();
			// A row is checked when its percent lies within 10 points of the stored volume: 0.4
			// checks only 40%, while 0.45 is 5 away from both 40% and 50% and so checks both.
			if (Math.abs(volume - percent) < 10) {
				action.setChecked(true);
			}
			actions.add(action);
		}
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(Localizer.localize("Sound"), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}
}
