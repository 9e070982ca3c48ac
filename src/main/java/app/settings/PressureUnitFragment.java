/*
 * Lets the user pick one value for a single unit aspect as a radio list; the aspect id arrives in
 * the fragment arguments under ARG_ASPECT_ID. For the pressure level aspect the choices are fixed
 * to sea and location; for any other aspect they are the keys of the map that UnitMapProvider
 * returns. A click only records the choice. onStop writes it into the custom unit system and
 * selects that system, so changing any single unit switches the whole selection to custom.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitConstants;
import units.UnitMapProvider;
import units.UnitSettings;
import units.UnitSystem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import text.StringUtils;

import app.locale.Localizer;
import yo.app.R;

public class PressureUnitFragment extends OptionsStepFragment {

	static private final String[] UNIT_IDS = new String[] {
			"us",
			"metric",
			"uk",
			"finland",
			"russia",

	};
	/**
	 * Argument key that callers such as UnitsFragment set before adding this fragment;
	 * onCreateActions reads it.
	 */
	public static String ARG_ASPECT_ID = "aspectId";

	private String selectedValue;
	/**
	 * Set by clicks and cleared in onStart, so leaving without a click saves nothing.
	 */
	private boolean changed = false;
	/**
	 * Candidate values, where an action's id is its index here; for example, id 1 with
	 * pressureLevel means location.
	 */
	private String[] options;
	private String aspectId;

	public PressureUnitFragment() {
	}

	@Override
	public boolean hasCustomTheme() {
		return false;
	}
	
	private void saveSelection() {
		if (!changed) return;
		UnitSystem e = UnitSettings.findUnitSystem("custom");
		if (StringUtils.isEqual(this.aspectId, "pressureLevel")) {
			e.setPressureLevel(this.selectedValue);
		} else {
			e.setValue(this.aspectId, this.selectedValue);
		}
		e.save();
		UnitSettings.selectUnitSystem("custom");
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int index = (int) action.getId();
		this.selectedValue = this.options[index];
		this.changed = true;
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		this.aspectId = this.getArguments().getString(ARG_ASPECT_ID);
		UnitSystem settings = UnitSettings.getSelectedUnitSystem();
		if (StringUtils.isEqual(this.aspectId, "pressureLevel")) {
			this.selectedValue = settings.getPressureLevel();
			this.options = new String[]{"sea", "location"};
		} else {
			this.selectedValue = settings.getUnit(this.aspectId);
			Map<String, Object> unitsMap = UnitMapProvider.getMap(this.aspectId);
			this.options = new String[unitsMap.size()];
			// Option order, and so each action id, follows the iteration order of the key set.
			Set<String> keys = unitsMap.keySet();
			keys.toArray(this.options);
		}

		for (int i = 0; i < this.options.length; ++i) {
			String unitId = this.options[i];
			String title;
			if (StringUtils.isEqual(this.aspectId, "pressureLevel")) {
				title = Localizer.localize("sea".equals(unitId) ? "Sea level" : "Location level");
			} else {
				title = UnitSettings.formatUnit(unitId).trim();
			}

			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id(i)
					.title(title)
					.checkSetId(1)
					.build();

			// Only the row matching the current value starts checked; a stored value missing from
			// the options leaves no row checked here.
			if (StringUtils.isEqual(unitId, this.selectedValue)) {
				action.setChecked(true);
			}

			actions.add(action);
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = UnitConstants.getTitleKey(this.aspectId);
		return new GuidanceStylist.Guidance(Localizer.localize(title), null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
	}

	public void onStart() {
		super.onStart();
		this.changed = false;
		UnitSystem settings = UnitSettings.getSelectedUnitSystem();

		if (StringUtils.isEqual(this.aspectId, "pressureLevel")) {
			this.selectedValue = settings.getPressureLevel();
		} else {
			this.selectedValue = settings.getUnit(this.aspectId);
		}

		List<String> unitsList = Arrays.asList(this.options);
		int index = unitsList.indexOf(this.selectedValue);
		// An unmatched value falls back to checking the first option, while selectedValue still
		// keeps the stored value.
		if (index == -1) {
			index = 0;
		}

		GuidedAction action = this.getActions().get(index);
		action.setChecked(true);
	}

	public void onStop() {
		super.onStop();
		saveSelection();
	}
}
