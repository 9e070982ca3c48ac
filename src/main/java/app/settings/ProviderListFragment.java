/*
 * Settings step for choosing the weather forecast provider. onCreateActions takes options from
 * ForecastSettingsViewModel, which depend on whether the location is in the USA, adds one
 * checkable row per option with an id equal to its index, and checks the option that matches the
 * stored "forecast" id, with null treated as "default". onGuidedActionClicked records the clicked
 * option in forecastProvider, and onStop writes it to WeatherManager.
 */
package app.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import weather.settings.ForecastSettingsViewModel;
import weather.settings.LocationSettings;
import weather.settings.ProviderOption;

import yo.app.R;
import yo.lib.mp.model.weather.WeatherManager;

import app.common.DebugFlags;
import app.locale.Localizer;

public class ProviderListFragment extends BaseGuidedStepFragment {
    /**
     * Stored id found in onCreateActions; it stays null when no option matches.
     */
    private String savedForecastProvider;
    private LocationSettings providerHelper;
    /**
     * The current pick; after a click it is null for the "default" or empty-id option.
     */
    private String forecastProvider;
    private List<ProviderOption> providers;

    @Override
    public void onGuidedActionClicked(GuidedAction item) {
        DebugFlags debugFlags = DebugFlags.INSTANCE;
        long position = item.getId();

        // Action ids are list indices, so the id selects the option directly.
        String providerId = (this.providers.get((int) position)).primaryText;
        if ("default".equals(providerId) || "".equals(providerId)) {
            providerId = null;
        }

        this.forecastProvider = providerId;
        super.onGuidedActionClicked(item);
    }

    @Override
    public void onCreateActions(List<GuidedAction> guidedActions, Bundle savedInstanceState) {
        LocationSettings providerHelper = new LocationSettings();
        this.providerHelper = providerHelper;
        providerHelper.init();
        List<ProviderOption> options = ForecastSettingsViewModel.getProviderOptions(providerHelper.getLocationInfo().isUsa());
        String id = WeatherManager.getProviderId("forecast");
        if (id == null) {
            id = "default";
        }

        for (int i = 0; i < options.size(); ++i) {
            ProviderOption option = options.get(i);
            CharSequence spannedText = option.spannedText;
            String description = spannedText == null ? "" : spannedText.toString();
            // Check set 1 keeps a single row checked; the description is the option's spanned
            // text, or empty.
            GuidedAction action = ((GuidedAction.Builder) (new GuidedAction.Builder(this.getActivity())).id(i).title(option.secondaryText).checkSetId(1).description(description)).build();
            if (option.primaryText.equals(id)) {
                this.savedForecastProvider = id;
                this.forecastProvider = id;
                action.setChecked(true);
            }

            guidedActions.add(action);
        }

        this.providers = options;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Localizer.translate("Weather forecast");
        return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public boolean hasCustomTheme() {
        return false;
    }

    /**
     * Writes the choice only when the step is ready and the choice has changed, then applies the
     * settings.
     */
    public void onStop() {
        if (!this.isReady()) {
            super.onStop();

        } else {
            String saved = this.savedForecastProvider;
            String current = this.forecastProvider;
            if (saved != current) {
                // A null choice is stored as "default"; for example, picking the default row
                // writes "default".
                WeatherManager.setProviderId("forecast", current == null ? "default" : current);
                this.providerHelper.apply();

            }

            super.onStop();

        }
    }
}
