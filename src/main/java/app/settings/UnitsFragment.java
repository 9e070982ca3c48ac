/*
 * Root of the units settings: one row opens the unit-system picker, and one row per unit aspect
 * opens PressureUnitFragment for that aspect. Row descriptions show the current choice; they are
 * built in onCreateActions and rebuilt in onStart after a sub-screen returns. When the screen
 * stops, it saves the custom unit system and invalidates the model options.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitConstants;
import units.UnitSettings;
import units.UnitSystem;

import java.util.List;

import text.StringUtils;

import app.locale.Localizer;
import app.common.DebugFlags;
import yo.app.R;
import yo.lib.mp.model.YoModel;

@SuppressLint("NewApi")
public class UnitsFragment extends OptionsStepFragment {
	/**
	 * Kept so onStart can refresh the system summary.
	 */
	private GuidedAction unitSystemAction;

	/**
	 * ACTION_IDS pairs by index with UnitConstants.aspects and UNIT_TITLES, so all three must
	 * keep the same length and order; the aspect strings in the click switch must match too.
	 */
	static private final int[] ACTION_IDS = new int[] {
			2,
			3,
			4,
			5,
			6,
			7,

	};
	private boolean navigated = false;

	public UnitsFragment() {
	}

	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	private void openUnitDetail(String aspectId) {
		DebugFlags debugFlags = DebugFlags.INSTANCE;
		navigated = true;
		Bundle args = new Bundle();
		// The aspect id travels as an argument, and PressureUnitFragment reads it in
		// onCreateActions to choose its options.
		args.putString(PressureUnitFragment.ARG_ASPECT_ID, aspectId);
		PressureUnitFragment fragment = new PressureUnitFragment();
		fragment.setArguments(args);
		GuidedStepSupportFragment.add(this.getParentFragmentManager(), fragment);
	}

	private void saveAndInvalidate() {
		// Persists the custom system, which the unit pickers edit, then calls invalidate on
		// YoModel.options; runs from onStop whenever the screen stops while ready.
		UnitSystem e = UnitSettings.findUnitSystem("custom");
		e.save();
		YoModel.options.invalidate();
	}

	private void refreshUnitSummaries(UnitSystem settings) {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < UnitConstants.aspects.length; ++i) {
			String key = UnitConstants.aspects[i];

			String unitName;
			if (StringUtils.isEqual(key, "pressureLevel")) {
				// Any pressure level other than sea is shown as Location level.
				unitName = StringUtils.isEqual(settings.getPressureLevel(), "sea") ? "Sea level" : "Location level";
			} else {
				unitName = UnitSettings.formatUnit(settings.getUnit(key)).trim();
			}
			unitName = Localizer.localize(unitName);
			// The first action is the unit system, the unit actions follow it
			GuidedAction action = actions.get(i + 1);
			action.setDescription(unitName);
		}
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int)action.getId();
		// Id 1 opens the system picker; ids 2 to 7 each map to one aspect string passed to
		// openUnitDetail.
		switch (id) {
			case 1:
				GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitSystemFragment());
				break;
			case 2:
				openUnitDetail("temperature");
				break;
			case 3:
				openUnitDetail("wind_speed");
				break;
			case 4:
				openUnitDetail("pressure");
				break;
			case 5:
				openUnitDetail("pressureLevel");
				break;
			case 6:
				openUnitDetail("distance");
				break;
			case 7:
				openUnitDetail("rain_rate");
				break;
		}
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		String unitSystemTitle = Localizer.localize("Unit system:");
		// Strips from the last colon, so "Unit system:" becomes "Unit system".
		int p = unitSystemTitle.lastIndexOf(":");
		if (p != -1) {
			unitSystemTitle = unitSystemTitle.substring(0, p);
		}
		unitSystemTitle = unitSystemTitle.trim();
		String summary = this.getUnitSystemSummary();
		unitSystemAction = new GuidedAction.Builder(getActivity())
			.id(1)
			.title(Localizer.localize(unitSystemTitle))
			.description(summary)
			.build();
		actions.add(unitSystemAction);

		UnitSystem settings = UnitSettings.getSelectedUnitSystem();

		for (int i = 0; i < UnitConstants.aspects.length; ++i) {
			// Row ids come from ACTION_IDS, while titles and keys come from UnitConstants at the
			// same index. With i = 2 the row gets id 4, which the click switch maps to pressure,
			// so aspects[2] must be that aspect for the label to match the picker it opens.
			int actionId = ACTION_IDS[i];
			String titleKey = UnitConstants.aspectTitles[i];
			String key = UnitConstants.aspects[i];

			String unitName;
			if (StringUtils.isEqual(key, "pressureLevel")) {
				unitName = StringUtils.isEqual(settings.getPressureLevel(), "sea") ? "Sea level" : "Location level";
			} else {
				unitName = UnitSettings.formatUnit(settings.getUnit(key)).trim();
			}

			GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(actionId)
				.title(Localizer.localize(titleKey))
				.description(Localizer.localize(unitName))
				.build();
			actions.add(action);
		}
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.localize("Units");
		
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	public void onStart() {
		super.onStart();
		if (!isReady()) {
			return;
		}
		String summary = getUnitSystemSummary();
		unitSystemAction.setDescription(summary);

		UnitSystem settings = UnitSettings.getSelectedUnitSystem();
		refreshUnitSummaries(settings);
	}

	public void onStop() {
		// When isReady() is false, only the superclass stop runs and the save is skipped.
		if (!isReady()) {
			super.onStop();
			return;
		}
		saveAndInvalidate();
		super.onStop();
	}

	private String getUnitSystemSummary() {
		return UnitSettings.currentSummary();
	}

}
