/*
 * Weather settings screen with two rows, current weather and forecast, each of which opens its own
 * provider list and describes the provider in effect. Descriptions start empty and are filled in
 * onStart. onStart also subscribes to WeatherManager change events so the descriptions update
 * while the screen is visible, and onStop unsubscribes. The static getProviderLabel is shared with
 * MainOptionsFragment for its weather summary.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import text.StringUtils;

import app.locale.Localizer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.common.DebugFlags;
import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

public class WeatherProviderFragment extends OptionsStepFragment {

	/**
	 * Created once in the constructor so the exact object added in onStart is the one removed in
	 * onStop.
	 */
	private final EventListener<Event> providerListener;

	static public String getProviderLabel(String providerId) {
		// A null id reads as the localized Default; otherwise the manager supplies the provider's
		// name.
		if (StringUtils.isEqual(providerId, null)) {
			return Localizer.localize("Default");
		}
		return WeatherManager.INSTANCE.getProviderName(providerId);
	}

	public WeatherProviderFragment() {
		this.providerListener = (event) -> this.onProviderChanged(event);
	}

	@Override
	public boolean hasCustomTheme() {
		return false;
	}

	private void openCurrentProviders() {
		DebugFlags debugFlags = DebugFlags.INSTANCE;
		GuidedStepSupportFragment.add(this.getParentFragmentManager(), new CurrentProviderFragment());
	}

	private void openForecastProviders() {
		GuidedStepSupportFragment.add(this.getParentFragmentManager(), new ProviderListFragment());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int id = (int) action.getId();
		switch (id) {
			case 1:
				openCurrentProviders();
				break;
			case 2:
				openForecastProviders();
				break;
			// Only unknown ids reach the superclass handler; ids 1 and 2 open a sub-screen without
			// calling it.
			default:
				super.onGuidedActionClicked(action);
		}
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(Localizer.localize("Current weather"))
				.description("")
				.build();
		actions.add(action);

		action = new GuidedAction.Builder(getActivity())
				.id(2)
				.title(Localizer.localize("Weather forecast"))
				.description("")
				.build();
		actions.add(action);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(Localizer.localize("Weather"), null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
	}

	public void onStart() {
		super.onStart();
		if (!isReady()) {
			return;
		}

		this.refreshProviderSummaries();
		WeatherManager.INSTANCE.getOnChange().add(this.providerListener);
	}

	public void onStop() {
		if (!isReady()) {
			super.onStop();
			return;
		}
		WeatherManager.INSTANCE.getOnChange().remove(this.providerListener);
		super.onStop();
	}

	private void refreshProviderSummaries() {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < actions.size(); i++) {
			GuidedAction action = actions.get(i);
			String providerId;
			// Rows are matched by id rather than by position, so other rows are skipped and row
			// order does not matter.
			if (action.getId() == 1L) {
				providerId = WeatherManager.INSTANCE.resolveProviderId("current");
			} else if (action.getId() == 2L) {
				providerId = WeatherManager.INSTANCE.resolveProviderId("forecast");
			} else {
				continue;
			}
			action.setDescription(getProviderLabel(providerId));
		}
	}

	/**
	 * Any change event rebuilds both descriptions; the event itself is not inspected.
	 */
	private void onProviderChanged(Event e) {
		this.refreshProviderSummaries();
	}
}
