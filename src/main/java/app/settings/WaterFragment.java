/*
 * Shows On and Off as a radio pair for showing water in photo landscapes and writes the choice to
 * GeneralOptions as soon as a row is clicked.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.locale.Localizer;
import yo.lib.mp.model.options.GeneralOptions;

@SuppressLint("NewApi")
public class WaterFragment extends OptionsStepFragment {
	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Id 0 is the On row; any other id, which here can only be 1, turns water off.
		boolean show = (int)action.getId() == 0;
		GeneralOptions.INSTANCE.setToShowWaterInPhotoLandscapes(show);
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		boolean show = GeneralOptions.INSTANCE.getToShowWaterInPhotoLandscapes();
		GuidedAction action = new GuidedAction.Builder()
			.id(0)
			.title(Localizer.localize("On"))
			.checkSetId(1)
			.build();
		// Exactly one of the two rows starts checked, mirroring the stored flag.
		action.setChecked(show);
		actions.add(action);

		action = new GuidedAction.Builder()
			.id(1)
			.title(Localizer.localize("Off"))
			.checkSetId(1)
			.build();
		action.setChecked(!show);
		actions.add(action);
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(Localizer.localize("Water"), null, null, null);
	}
}
