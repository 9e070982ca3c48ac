/*
 * Offers the five predefined unit systems listed in UNIT_IDS as a radio list and applies the
 * chosen one through UnitSettings when the screen stops. A click only stores the chosen id.
 * onStart re-reads the active system, checks its row and resets the pending choice to it, so
 * onStop re-applies the current system when nothing was clicked.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitSettings;
import units.UnitSystem;

import java.util.Arrays;
import java.util.List;

import text.StringUtils;

import app.locale.Localizer;
import yo.app.R;

@SuppressLint("NewApi")
public class UnitSystemFragment extends OptionsStepFragment {
	/**
	 * System id that onStop applies; it is seeded from the active system and replaced by clicks.
	 */
	private String selectedUnit;

	static private final String[] UNIT_IDS = new String[] {
			"us",
			"metric",
			"uk",
			"finland",
			"russia",

	};

	public UnitSystemFragment() {
	}

	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int)action.getId();
		this.selectedUnit = UNIT_IDS[index];
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		this.selectedUnit = UnitSettings.getSelectedUnitSystem().getId();
		int n = UNIT_IDS.length;

		for (int i = 0; i < n; ++i) {
			String unitId = UNIT_IDS[i];

			UnitSystem settings = UnitSettings.findUnitSystem(unitId);
			String title = Localizer.localize(settings.titleKey());

			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id(i)
					.title(title)
					.checkSetId(1)
					.build();

			if (StringUtils.isEqual(unitId, this.selectedUnit)) {
				action.setChecked(true);
			}

			actions.add(action);
		}
	}
	
	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.localize("Unit system:");
		// Drops everything from the last colon, so "Unit system:" becomes "Unit system" before it
		// is localized again.
		int p = title.lastIndexOf(":");
		if (p != -1) {
			title = title.substring(0, p);
		}
		title = title.trim();
		return new GuidanceStylist.Guidance(Localizer.localize(title), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}

	public void onStart() {
		super.onStart();
		UnitSystem settings = UnitSettings.getSelectedUnitSystem();
		String systemId = settings.getId();
		List<String> unitsList = Arrays.asList(UNIT_IDS);
		int index = unitsList.indexOf(systemId);
		// An active system outside UNIT_IDS, such as custom, checks the first row, while
		// selectedUnit still keeps that system's id.
		if (index == -1) {
			index = 0;
		}

		GuidedAction action = this.getActions().get(index);
		action.setChecked(true);
		this.selectedUnit = systemId;
	}

	public void onStop() {
		super.onStop();
		saveUnitSystem();
	}
	
	private void saveUnitSystem() {
		UnitSettings.selectUnitSystem(this.selectedUnit);
	}
}
