/*
 * Settings step for choosing the provider of current weather, with a live temperature and weather
 * icon on each provider's row. i0 builds one checkable row per provider option and records the row
 * that matches the globally stored provider. onStart starts one WeatherLoadTask per row, and each
 * cached record or finished task rebuilds its row through updateItem. R records the pick in
 * currentProvider, and n0 may hold the step open with a forecast offer or a per-location
 * confirmation dialog. onStop writes a changed choice to WeatherManager, cancels loads still
 * running and sets stopped so that late results are ignored.
 */
package app.settings;

import app.sound.TimeFormat;
import app.geometry2.SunCalculator;
import app.host.YoHost;
import app.common.DebugFlags;
import icons.WeatherIconBinder;
import app.locale.Localizer;
import util.CollectionUtils;
import weather.settings.LocationSettings;
import weather.settings.ProviderListController;
import weather.settings.ProviderOption;
import weather.settings.WeatherInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord;
import yo.lib.mp.model.weather.cache.WeatherCache;
import yo.lib.mp.model.weather.cache.WeatherCacheRecord;

public class CurrentProviderFragment extends BaseGuidedStepFragment {
    private SunCalculator timeCalculator;
    /**
     * Provider options in row order; each row's action id is its index here, which R, loadListener
     * and updateItem rely on.
     */
    private List<ProviderOption> providers;
    /**
     * Index of the checked row, read by showCurrentDialog to name the chosen provider.
     */
    private int selectedIndex;
    /**
     * Non-null only while a load round runs; startLoadingProviders uses it as a guard,
     * finishListener clears it and onStop cancels it.
     */
    private CompositeTask loadTasks;
    /**
     * Location settings, created and initialised in i0, read for the location id and per-location
     * overrides, and applied in onStop.
     */
    private LocationSettings provider;
    /**
     * Id of the checked option: after i0 it is the stored id, or "default" when none is stored;
     * after R it is null for the "default" or empty-id option.
     */
    private String currentProvider;
    /**
     * The stored id as matched in i0; it stays null if no option matched.
     */
    private String savedProvider;
    /**
     * Set once the forecast offer is accepted, so setCurrentProvider(true) also resets the
     * location's "forecast" id.
     */
    private boolean forecastRequested;
    private WeatherIconPicker iconPicker;
    /**
     * Computed once in i0 for the current time and used for every row's icon choice.
     */
    private boolean isDaytime;
    /**
     * When a load round ends, this listener detaches from the composite task and clears loadTasks,
     * so a later onStart can begin a new round.
     */
    private EventListener<Event> finishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (finishListener != null && loadTasks != null) {
                loadTasks.onFinishSignal.removeListener(finishListener);
                loadTasks = null;
            }
        }
    };
    private EventListener<Event> loadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Results that arrive after onStop leave the rows untouched.
            if (stopped) {
                return;
            }
            WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
            task.onFinishSignal.removeListener(this);
            WeatherRequest request = task.getRequest();
            // Finds the row whose option id equals the request's provider id; a null provider id,
            // which startLoadingProviders uses for the default option, matches the "default" row.
            int index = CollectionUtils.indexOf(providers, new CollectionUtils.Matcher<ProviderOption>() {
                @Override
                protected boolean matches() {
                    if (request.getProviderId() == null) {
                        return "default".equals(item.primaryText);
                    }
                    return item.primaryText.equals(request.getProviderId());
                }
            });
            updateItem(index);
        }
    };
    /**
     * Must be true for shouldOfferForecast to offer the forecast dialog; cancelling that dialog
     * sets it back to true.
     */
    private boolean dialogShown = true;
    /**
     * Set in onStop and cleared in onStart; loadListener skips events while it is set.
     */
    private boolean stopped;

    /**
     * If the location has its own "current" provider id, this shows a dialog asking whether to use
     * the choice for this location and returns false, leaving the dialog buttons to call k0().
     * Otherwise it sets the global provider without saving and returns true.
     */
    private boolean ensureCurrentProvider() {
        if (this.provider.getLocationProviderId("current") != null) {
            showCurrentDialog();
            return false;
        }
        setCurrentProvider(false);
        return true;
    }

    private void startLoadingProviders() {
        // A round is already running and its listeners will refresh the rows, so no second round
        // starts.
        if (this.loadTasks != null) {
            // we are in the process of loading
        } else {
            this.loadTasks = new CompositeTask();
            YoHost.getInstance().getModel().getWeatherModel();

            for (int i = 0; i < this.providers.size(); ++i) {
                ProviderOption providerOption = this.providers.get(i);
                String locationId = this.provider.getLocationInfo().getId();
                String requestProviderId = providerOption.primaryText;
                // The "default" and empty-id options are requested with a null provider id.
                if ("default".equals(requestProviderId) || "".equals(requestProviderId)) {
                    requestProviderId = null;
                }

                WeatherRequest request = new WeatherRequest(locationId, "current", requestProviderId);
                request.clientItem = "tvCurrentProviders";
                WeatherCacheRecord weatherCacheRecord = WeatherManager.getCache().getRecord(request, false);
                // A cached record that is already updated lets the row be rebuilt before its load
                // task finishes.
                if (weatherCacheRecord != null && weatherCacheRecord.isUpdated()) {
                    this.updateItem(i);
                }

                Task loadTask = new WeatherLoadTask(request);
                loadTask.onFinishSignal.addListener(this.loadListener);
                // Each load is added to the composite with "parallel"; loadListener handles each
                // task's own finish.
                this.loadTasks.add(loadTask, true, "parallel");
            }

            // finishListener is attached only after every load has been added, and then the round
            // starts.
            this.loadTasks.onFinishSignal.addListener(this.finishListener);
            this.loadTasks.start();
        }

    }

    /**
     * Daylight means the sun's elevation at the location is above zero at the given moment; each
     * call overwrites the time on the shared calculator.
     */
    public boolean isDaylightAt(long moment, LocationInfo location) {

        SunCalculator calculator = this.getTimeCalculator();
        calculator.setTime(moment);
        return calculator.getSunPosition(location.getEarthPosition()).elevation > 0.0;
    }

    /**
     * Created lazily and reused for every isDaylightAt call.
     */
    public SunCalculator getTimeCalculator() {
        if (timeCalculator == null) {
            this.timeCalculator = new SunCalculator();
        }
        return this.timeCalculator;
    }


    /**
     * Rebuilds row i from the cache. If weather is loaded, the description shows the formatted
     * temperature and the icon is the base id plus the picker's offset for that weather and
     * isDaytime; otherwise the description is empty and the transparent placeholder replaces the
     * progress icon.
     */
    private void updateItem(int i) {
        YoHost.getInstance().getModel().getWeatherModel();
        ProviderOption provider = this.providers.get(i);
        GuidedAction item = (GuidedAction) this.y().get(i);
        String text = provider.secondaryText;
        WeatherInfo weatherInfo = new WeatherInfo();
        int iconBase = WeatherIconBinder.getBaseIconId();
        WeatherCache cache = WeatherManager.getCache();
        // Rebuilds the key the row was requested with, so "default" becomes a null provider id.
        WeatherRequest request = new WeatherRequest(this.provider.getLocationInfo().getId(), "current", "default".equals(provider.primaryText) ? null : provider.primaryText);
        WeatherCacheRecord record = cache.getRecord(request, false);
        String temperatureText = "";
        int iconId = R.drawable.transparent_rect;
        if (record != null && record.isWeatherLoaded()) {
            MomentWeather weather = (((CurrentWeatherRecord) record).weather);
            weatherInfo.text = WeatherUtil.formatTemperature(weather, false, false);
            iconId = iconBase + iconPicker.pickNativeIconOffset(weather, isDaytime);
            temperatureText = WeatherUtil.formatTemperature(weather, true, false);
        }

        // The new action replaces the old one in a copied list, and the copy is passed to e0; the
        // list that y() returns is not edited.
        ArrayList itemList = new ArrayList(this.y());
        // The rebuilt action keeps the old title, id i and check set 1, but starts unchecked.
        GuidedAction newItem = ((GuidedAction.Builder) (new GuidedAction.Builder(this.getActivity())).id(i).title(item.getTitle()).checkSetId(1).description(temperatureText)).build();
        if (iconId > 0) {
            // mutate() keeps the tint and alpha off the drawable state shared with other users of
            // the same resource.
            Drawable drawable = ContextCompat.getDrawable(this.getActivity(), iconId).mutate();
            drawable.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            drawable.setAlpha(0xcc);
            newItem.setIcon(drawable);
        }

        // Re-checks the row when its option id equals currentProvider, because the rebuilt action
        // starts unchecked.
        if (provider.primaryText.equals(this.currentProvider)) {
            newItem.setChecked(true);
        }

        itemList.set(i, newItem);
        this.e0(itemList);
    }

    /**
     * With save, clears the location's own "current" provider id, and also its "forecast" id once
     * the forecast offer was accepted. In both cases the global "current" id is set, with a null
     * choice stored as "default".
     */
    private void setCurrentProvider(boolean save) {
        LocationSettings provider = this.provider;
        String weatherType = this.currentProvider;
        if (save) {
            provider.resetLocationProviderId("current");
            if (this.forecastRequested) {
                provider.resetLocationProviderId("forecast");
            }
        }

        WeatherManager.setProviderId("current", weatherType == null ? "default" : weatherType);
    }

    /**
     * Uses the clicked row's id to find its option and stores that option's id as currentProvider,
     * or null for the "default" or empty-id option, before passing the item to super.R.
     */
    @Override
    public void R(GuidedAction item) {
        DebugFlags debugFlags = DebugFlags.INSTANCE;
        long id = item.getId();

        String provider = this.providers.get((int) id).primaryText;
        if ("default".equals(provider) || "".equals(provider)) {
            provider = null;
        }

        this.currentProvider = provider;
        this.selectedIndex = (int) id;
        super.R(item);
    }

    /**
     * Creates and initialises the location settings, works out isDaytime for now, and adds one
     * action per provider option with an id equal to its index. The option that matches the stored
     * "current" id (null treated as "default") is checked and becomes both savedProvider and
     * currentProvider. Every row starts with the progress icon until updateItem replaces it.
     */
    @Override
    public void i0(List<GuidedAction> actions, Bundle savedInstanceState) {
        LocationSettings settings = new LocationSettings();
        this.provider = settings;
        settings.init();
        iconPicker = new WeatherIconPicker();
        long time = TimeFormat.now();
        LocationInfo info = settings.getLocationInfo();
        isDaytime = (this.isDaylightAt(time, info));
        List<ProviderOption> providers = ProviderListController.getProviderOptions();
        String id = WeatherManager.getProviderId("current");
        if (id == null) {
            id = "default";
        }

        for (int i = 0; i < providers.size(); ++i) {
            String descriptor;
            ProviderOption option = providers.get(i);
            if (option.spannedText == null) {
                descriptor = "";
            } else {
                // Example: spannedText "beta" gives the title suffix " ( beta )".
                descriptor = " ( " + option.spannedText.toString() + " )";
            }

            String title = option.secondaryText + descriptor;
            // All rows share check set 1, so only one can be checked at a time.
            GuidedAction action = ((GuidedAction.Builder) (new GuidedAction.Builder(this.getActivity())).id(i).title(title).checkSetId(1).description("")).build();
            if (option.primaryText.equals(id)) {
                this.savedProvider = id;
                this.currentProvider = id;
                this.selectedIndex = i;
                action.setChecked(true);
            }

            action.setIcon(ContextCompat.getDrawable(this.requireActivity(), R.drawable.progress_drawable));

            actions.add(action);
        }

        // Assigned after the loop; the rows and this list share index order.
        this.providers = providers;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Localizer.translate("Current weather");
        return new GuidanceStylist.Guidance(title, null, this.getString(R.string.app_name), ContextCompat.getDrawable(this.requireContext(), R.drawable.ic_settings_white_48dp));
    }

    /**
     * When currentProvider is not the same reference as savedProvider, this shows the forecast
     * offer or else lets ensureCurrentProvider decide. It returns true while a dialog is up, and
     * false when nothing is shown or the provider was set directly.
     */
    @Override
    public boolean n0() {
        String saved = this.savedProvider;
        String current = this.currentProvider;
        if (saved != current) {
            if (this.shouldOfferForecast()) {
                this.showForecastDialog();
                return true;
            }

            if (!this.ensureCurrentProvider()) {
                return true;
            }
        }

        return false;
    }

    public void onStart() {
        super.onStart();
        // A load round starts only when m0() is true, and stopped is cleared first so that
        // loadListener accepts results.
        if (this.m0()) {
            this.stopped = false;
            this.startLoadingProviders();
        }
    }

    public void onStop() {
        if (!this.m0()) {
            super.onStop();
        } else {
            // Objects.equals treats two nulls as unchanged; a change is written globally, with
            // null stored as "default", and then the location settings are applied.
            if (!Objects.equals(this.savedProvider, this.currentProvider)) {
                String providerId = this.currentProvider;
                WeatherManager.setProviderId("current", providerId == null ? "default" : providerId);
                this.provider.apply();
            }

            // Loads still pending are cancelled so that none of them update the rows of a stopped
            // step.
            CompositeTask tasks = this.loadTasks;
            if (tasks != null) {
                tasks.cancel();
                this.loadTasks = null;
            }

            this.stopped = true;
            super.onStop();
        }
    }

    /**
     * Offers the forecast only when the choice is "rallelix" or "rallelix-nowcasting" and the
     * global forecast provider is not already "rallelix"; for example, current
     * "rallelix-nowcasting" with forecast "default" returns true.
     */
    private boolean shouldOfferForecast() {
        if (!this.dialogShown) {
            return false;
        } else {
            String provider = this.currentProvider;
            return ("rallelix".equals(provider) || "rallelix-nowcasting".equals(provider)) && !"rallelix".equals(WeatherManager.getProviderId("forecast"));
        }
    }

    /**
     * The question names the selected option and the location. Yes saves through
     * setCurrentProvider(true), clearing the location's own id, while No sets only the global id;
     * both then call k0().
     */
    private void showCurrentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String title = Localizer.formatString("Do you want to use \"{0}\" for \"{1}\"?", new Object[]{(this.providers.get(this.selectedIndex)).secondaryText, this.provider.getLocation().getName()});

        final AlertDialog dialog = builder.setMessage(title).setPositiveButton(Localizer.translate("Yes"), (dialog1, index) -> onConfirmCurrent(dialog1, index)).setNegativeButton(Localizer.translate("No"), (dialog1, index) -> onDeclineCurrent(dialog1, index)).create();
        // Buttons exist only once the dialog is shown, so focus moves to Yes in the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            }
        });

        dialog.show();
    }

    private void onConfirmCurrent(DialogInterface dialog, int which) {
        this.setCurrentProvider(true);
        this.k0();
    }

    private void onDeclineCurrent(DialogInterface dialog, int which) {
        this.setCurrentProvider(false);
        this.k0();
    }

    private void showForecastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        String title = Localizer.formatString("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("rallelix"));
        final AlertDialog dialog = builder.setMessage(title).setPositiveButton(Localizer.translate("Yes"), (dialogInterface, which) -> onConfirmForecast(dialogInterface, which)).setNegativeButton(Localizer.translate("No"), (dialogInterface, which) -> onDeclineForecast(dialogInterface, which)).setOnCancelListener(dialog1 -> onCancelDialog(dialog1)).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            }
        });

        dialog.show();
    }

    /**
     * Cancelling the forecast offer keeps it available for the next n0.
     */
    private void onCancelDialog(DialogInterface dialog) {
        this.dialogShown = true;
    }

    /**
     * forecastRequested is set before ensureCurrentProvider, so a confirmed location dialog also
     * resets the location's forecast id. k0() runs here only when no location dialog was shown,
     * because that dialog's buttons call it.
     */
    private void onConfirmForecast(DialogInterface dialog, int which) {
        this.forecastRequested = true;
        WeatherManager.setProviderId("forecast", "rallelix");
        if (ensureCurrentProvider()) {
            this.k0();
        }


    }

    /**
     * Same path as accepting, but the forecast provider and forecastRequested are left unchanged.
     */
    private void onDeclineForecast(DialogInterface dialog, int which) {

        if (ensureCurrentProvider()) {
            this.k0();
        }
    }


}
