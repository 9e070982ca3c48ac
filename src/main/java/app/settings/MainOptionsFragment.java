/*
 * Builds the root settings screen as a list of guided actions with fixed numeric ids and routes
 * clicks on those ids to sub-screens pushed onto the parent fragment manager. onCreateActions
 * builds the rows once, reading summaries from the unit, weather and sound singletons. onStart
 * then rewrites the unit, weather and sound descriptions so they show changes made on sub-screens
 * after the user returns. The Daydream row is added only when the model reports Daydream as
 * available. The Water row is added only when the selected location's landscape has water in its
 * default view.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import units.UnitSettings;

import java.util.List;

import app.display.DisplayUtils2;

import app.locale.Localizer;
import app.common.DebugFlags;
import app.common.Log2;
import app.log.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.lib.mp.model.weather.WeatherManager;
import util.NumberUtils;

@SuppressLint("NewApi")
public class MainOptionsFragment extends OptionsStepFragment {
	/**
	 * Rows are kept as fields so onStart can update their descriptions; daydreamAction and
	 * waterAction stay null when their rows are not added.
	 */
	private GuidedAction daydreamAction;
	private GuidedAction soundAction;
	private GuidedAction unitsAction;
	private GuidedAction weatherAction;
	private GuidedAction waterAction;
	private GuidedAction aboutAction;
	private GuidedAction reportAction;

	public MainOptionsFragment() {
	}

	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Ids come from the Builder calls in onCreateActions, and every id set there lies between
		// 1 and 9, so the int cast keeps the full value.
		int id = (int) action.getId();
		switch (id) {
			case 1:
				launchDaydreamSettings();
				break;
			case 2:
				openUnitsOptions();
				break;
			case 3:
				openSoundOptions();
				break;
			case 4:
				logLocationsSelected();
				break;
			case 5:
				openWeatherOptions();
				break;
			case 6:
				doNothing();
				break;
			case 7:
				openDisplayOptions();
				break;
			case 8:
				finishWithThanks();
				break;
			case 9:
				openWaterOptions();
				break;
		}
		// The superclass handler runs after every click, including ids that match no case here.
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		if (YoModel.isDaydreamAvailable()) {
			daydreamAction = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(Localizer.localize("Daydream"))
				.description(Localizer.localize("Set As Daydream"))
				.build();
			actions.add(daydreamAction);
		}

		YoModel model = YoModel.INSTANCE;
		// Maps the selected location id to its landscape id, then looks that landscape up; when
		// getOrNull returns null the Water row is left out.
		LandscapeInfo info = LandscapeInfoCollection.getOrNull(model.getLandscapeManager().resolveLandscapeIdForLocationId(model.getLocationManager().getSelectedId()));
		if (info != null && info.hasManifest && info.getManifest().getDefaultView().getWater() != null) {
			String status = Localizer.localize(GeneralOptions.INSTANCE.getToShowWaterInPhotoLandscapes() ? "On" : "Off");
			waterAction = new GuidedAction.Builder(getActivity())
				.id(9)
				.title(Localizer.localize("Water"))
				.description(status)
				.build();
			actions.add(waterAction);
		}

		String summary = getUnitsSummary();
		unitsAction = new GuidedAction.Builder(getActivity())
			.id(2)
			.title(Localizer.localize("Units"))
			.description(summary)
			.build();
		actions.add(unitsAction);

		summary = getWeatherSummary();
		weatherAction = new GuidedAction.Builder(getActivity())
			.id(5)
			.title(Localizer.localize("Weather"))
			.description(summary)
			.build();
		actions.add(weatherAction);

		summary = getSoundSummary();
		soundAction = new GuidedAction.Builder(getActivity())
			.id(3)
			.title(Localizer.localize("Sound"))
			.description(summary)
			.build();
		actions.add(soundAction);

		aboutAction = new GuidedAction.Builder(getActivity())
			.id(7)
			.title(Localizer.localize("About"))
			.build();
		actions.add(aboutAction);

		reportAction = new GuidedAction.Builder(getActivity())
			.id(8)
			.title(Localizer.localize("Send report"))
			.build();
		actions.add(reportAction);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Localizer.localize("Options");
		// When Localizer returns the key unchanged, the heading falls back to the literal Settings
		// instead of Options.
		if (title.equals("Options")) {
			title = "Settings";
		}
		return new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
	}

	public void onStart() {
		super.onStart();
		// unitsAction is dereferenced below without a null check, so onCreateActions must already
		// have built it whenever isReady() holds.
		if (!isReady()) {
			return;
		}
		unitsAction.setDescription(getUnitsSummary());

		if (weatherAction != null) {
			weatherAction.setDescription(getWeatherSummary());
		}

		if (soundAction != null) {
			soundAction.setDescription(getSoundSummary());
		}
	}

	private String getSoundSummary() {
		// Volume is scaled to a percent and truncated, not rounded: 0.456 becomes 45.6 and then
		// "45%".
		float v = SoundOptions.INSTANCE.getVolume() * 100;
		String summary = (int) v + "%";
		return summary;
	}

	private String getUnitsSummary() {
		return UnitSettings.getSummary();
	}

	private String getWeatherSummary() {
		// Either resolved id may be null, which getProviderLabel shows as the localized Default,
		// so the summary can read "Default / " followed by the forecast provider's name.
		String currentProviderId = WeatherManager.INSTANCE.resolveProviderId("current");
		String forecastProviderId = WeatherManager.INSTANCE.resolveProviderId("forecast");
		String summary = WeatherProviderFragment.getProviderLabel(currentProviderId) + " / " + WeatherProviderFragment.getProviderLabel(forecastProviderId);
		return summary;
	}

	private void openDisplayOptions() {
		// The About row (id 7) lands here and pushes AboutFragment on top of this screen.
		AboutFragment fragment = new AboutFragment();
		GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
	}

	private void launchDaydreamSettings() {
		try {
			// An explicit ACTION_MAIN intent aimed at the Daydream activity in the TV settings
			// package; devices without that component throw ActivityNotFoundException.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
			getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugFlags.logWarning("TV Daydream activity not found");
			Toast.makeText(getActivity(), Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			DebugFlags.logError("TV Daydream activity crashed", e + ", trace...\n" + Log2.formatTrace(e));
			DaydreamFragment fragment = new DaydreamFragment();
			GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
		}
	}

	private void logLocationsSelected() {
		Logger.info("onLocations()");
	}

	private void finishWithThanks() {
		// The Send report row (id 8) lands here: it sets result code 5 for the caller, finishes
		// the activity, then shows a thank-you toast.
		getActivity().setResult(5);
		getActivity().finish();
		Toast.makeText(getActivity(), Localizer.localize("Thank you!"), Toast.LENGTH_SHORT).show();
	}

	private void openSoundOptions() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new SoundVolumeFragment());
	}

	private void openUnitsOptions() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new UnitsFragment());
	}

	private void openWaterOptions() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WaterFragment());
	}

	private void openWeatherOptions() {
		GuidedStepSupportFragment.add(getParentFragmentManager(), new WeatherProviderFragment());
	}

	private void doNothing() {
	}
}
