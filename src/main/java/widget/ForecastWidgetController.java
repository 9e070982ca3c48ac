/*
 * Drives a home-screen forecast widget. It turns the widget's reported size into one
 * ForecastController per layout size, asks each for RemoteViews, and pushes the result through
 * AppWidgetManager. onStart attaches location, moment, remote-config and location-event listeners,
 * sets up background forecast updates and calls refreshViews. onDisposeWidget detaches those
 * listeners and disposes the day views. Orientation, options and moment changes lead to
 * refreshViews, while update requests from a day view go straight to onUpdate, which rebuilds
 * every day view. The day views call back into this class for their alarm and daily PendingIntents
 * and, as its RemoteViewsUpdater, for the refresh and configuration buttons.
 */
package widget;

import app.sound.TimeFormat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.widget.RemoteViews;

import widgetview.ClockWidgetState;
import widgetview.ForecastController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.debug.IntentFactory;

import app.common.DebugFlags;

import app.host.YoHost;
import app.host.LocationIdEvent;

import clockwidget.RemoteViewsFactory;
import clockwidget.WidgetLogger;

import app.state.Devices;

import app.display.DisplayUtils;
import util.PendingIntentFactory;
import app.display.DisplayUtils2;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import widget2.WidgetSize;

import wallpaper.WallpaperSettings;

import hh.WidgetBackgroundHelper;

import app.log.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;

public class ForecastWidgetController extends WidgetController implements RemoteViewsUpdater {
    /**
     * Size built from widget options; getWidgetConfig writes it when options are loaded, and
     * onAppWidgetOptionsChanged writes it when they change.
     */
    private WidgetSize config2;
    private EventListener<Event> locationListener;
    /**
     * Registered in the constructor rather than in onStart, so orientation changes reach
     * updateWidget even before the widget starts; onDisposeWidget removes it.
     */
    private YoHost.OrientationListener orientationListener;
    private EventListener<rs.lib.mp.event.DeltaEvent> momentListener;
    private EventListener<Event> weatherListener;
    private EventListener<Event> remoteConfigListener2;
    private AlarmIntentFactory alarmFactory;
    private ForecastIntentFactory dailyAlarmFactory;
    /**
     * Holds one ForecastController per layout size from the last createRemoteViews call; each
     * rebuild disposes and replaces them.
     */
    private List<ForecastController> dayViews;

    public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ForecastWidgetController");
        locationListener = (e) -> {
            onWeatherSwitched(e);
        };
        orientationListener = isPortrait -> { onOrientationChanged(isPortrait);};
        momentListener = (e) -> {
            onMomentChanged(e);
        };
        weatherListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                LocationIdEvent e = (LocationIdEvent) event;
                // Only events whose location id equals the widget location's id, ignoring case,
                // are forwarded, and they go to every current day view.
                if (!e.locationId.equalsIgnoreCase(ForecastWidgetController.this.widgetInfo.getLocation().getId())) {
                    return;
                }
                for (ForecastController view : (List<ForecastController>) getDayViews(ForecastWidgetController.this)) {
                    view.onLocationEvent(e);
                }
            }
        };
        remoteConfigListener2 = (e) -> {
            onRemoteConfigChanged(e);
        };
        // Both factories are handed to every day view in createDayView, so day views get their
        // PendingIntents from createAlarmIntent and createDailyIntent.
        alarmFactory = (id, live, item, time) -> {
            return createAlarmIntent(id, live, item, time);
        };
        dailyAlarmFactory = (id, live, item, time) -> {
            return createDailyIntent(id, live, item, time);
        };
        dayViews = new ArrayList<>();
        YoHost.getInstance().addOrientationListener(orientationListener);
        showForecast = true;
    }

    public void onNothing() {

    }

    /**
     * Re-reads the remote-config flag on each change, so the forecast's auto-update keeps
     * following the setting first applied in onStart.
     */
    private void onRemoteConfigChanged(Event event) {
        boolean isAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
        widgetInfo.getLocation().weather.forecast.setAutoUpdate(isAllowed);
    }

    /**
     * Each call takes a new request code from nextRequestCode, so the new PendingIntent does not
     * match and replace one made earlier for another day.
     */
    private PendingIntent createAlarmIntent(int widgetId, boolean live, LocationInfo item, long time) {
        Intent intent = this.createBaseIntent(live, widgetId);
        this.putDateExtras(intent, time);
        return this.createPendingIntent(intent, live, nextRequestCode());
    }

    private PendingIntent createDailyIntent(int widgetId, boolean live, LocationInfo item, long time) {
        // Passes -1 as the widget id, so a non-live daily intent carries extra_item_id -1; the
        // location and time extras carry the detail instead.
        Intent intent = this.createBaseIntent(live, -1);
        this.putLocationExtras(intent, item, time);
        return this.createPendingIntent(intent, live, nextRequestCode());
    }

    private void putDateExtras(Intent intent, long time) {
        intent.putExtra("appWidgetId", widgetInfo.getInfo().infoId);
        intent.putExtra("locationId", widgetInfo.getLocation().getId());
        intent.putExtra("date", TimeFormat.formatDate(time));
        // A time of 0 marks the live moment; the date extra is still written, and "live" is added
        // as true.
        if (time == 0L) {
            intent.putExtra("live", true);
        }
    }

    /**
     * Options already stored through getOptions are used as they are; only freshly loaded options
     * go through checkWidgetSize.
     */
    private WidgetSize getWidgetConfig() {
        WidgetSize widgetSize;
        if (getOptions() == null) {
            Bundle options = loadAppWidgetOptions();
            config2 = new WidgetSize(options);
            widgetSize = checkWidgetSize(config2);
        } else {
            widgetSize = getOptions();
        }

        return widgetSize;
    }

    /**
     * Corrects a reported size that does not fit the screen. Example in portrait: a 1080x2400 px
     * screen at density 2.75 with a minWidth of 400 dp gives 1100 px, wider than the 1080 px short
     * side. With a 110 px forecast cell width, minWidth becomes (int)((1080 - 110) / 2.75) = 352
     * dp. Then a zero maxWidth, minHeight and maxHeight are filled with 352, 124 and the new
     * minHeight.
     */
    private WidgetSize checkWidgetSize(WidgetSize size) {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        int provideWidthPx = DisplayUtils.dpToPx(context, size.minWidth);
        int minSize = Math.min(display.widthPixels, display.heightPixels);
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; createRemoteViews makes the same
        // test.
        boolean isPortrait = context.getResources().getConfiguration().orientation == 1;
        // a reported width wider than the screen or not positive is not trusted
        boolean isSuspiciousDevice = provideWidthPx > minSize || provideWidthPx <= 0;
        WidgetSize result = size.copy();
        // A suspicious width is corrected only in portrait; in landscape the reported values are
        // kept.
        if (isSuspiciousDevice && isPortrait) {
            logDebug(getTag(), "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
            logDebug(getTag(), "checkProblemWidgetSize: %s", size);
            int scaledWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int customMinWidth = (int) ((display.widthPixels - scaledWidth) / display.density);
            result.minWidth = customMinWidth;
            if (result.maxWidth == 0) {
                result.maxWidth = customMinWidth;
            }

            if (result.minHeight == 0) {
                result.minHeight = 124;
            }

            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight;
            }

            logDebug(getTag(), "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", display.widthPixels, display.heightPixels, display.density, customMinWidth);
        }

        // In portrait, minHeight always takes the input's maxHeight, whether or not the width was
        // corrected above.
        if (isPortrait) {
            result.minHeight = size.maxHeight;
        }

        return result;
    }

    /**
     * Builds one day view of the given pixel size, wired to this controller. It returns null when
     * the widget is active but the selection controller is missing, and createRemoteViews then
     * gives up on the whole build.
     */
    private ForecastController createDayView(int widthPx, int heightPx) {
        WidgetSettings widgetSettings = getTheme();
        MomentModel momentModel = widgetInfo.getMomentModel();
        ForecastController dayView = new ForecastController(momentModel);
        // Any update request from this view goes through onViewChanged to onUpdate, which rebuilds
        // and pushes all views.
        dayView.onUpdateRequest.addListener((e) -> {
            onViewChanged(e);
        });
        WidgetInfo info = widgetInfo.getInfo();
        ClockWidgetState state = ClockWidgetState.create(widgetSettings, info);
        dayView.setClockState(state);
        dayView.setSize(widthPx, heightPx);
        dayView.setAlarmIntentFactory(alarmFactory);
        dayView.setForecastIntentFactory(dailyAlarmFactory);
        dayView.setViewsUpdater(this);
        WidgetInfo widgetInfo2 = widgetSettings.findWidget(getWidgetId());
        int selectedDay;
        // Only an active widget reads its selected day from the selection controller; an inactive
        // one always shows day 0.
        if (active) {
            WallpaperSettings wallpaperSettings = YoHost.getInstance().getWidgetSelectionController();
            if (wallpaperSettings == null) {
                return null;
            }

            selectedDay = wallpaperSettings.getSelectedDay(info.infoId);
        } else {
            selectedDay = 0;
        }

        logDebug(getTag(), "createView: id=%d, selectedDay=%d", info.infoId, selectedDay);
        dayView.setSelectedDay(selectedDay);
        dayView.setClockState(ClockWidgetState.create(widgetSettings, info));
        dayView.setRefreshing(refreshing);
        // Data is applied only when the theme settings hold a widget for this widget id.
        if (widgetInfo2 != null) {
            dayView.setData(widgetInfo2);
        }

        return dayView;
    }

    /**
     * Disposes each view before emptying the list, so the old views are released before
     * createRemoteViews makes new ones.
     */
    private void clearDayViews() {
        for (ForecastController dayView : dayViews) {
            dayView.dispose();
        }
        dayViews.clear();
    }

    /**
     * A live intent opens the main app with the action "open". Any other is an APPWIDGET_UPDATE
     * broadcast to ForecastWidgetProvider that carries the widget id as extra_item_id.
     */
    private Intent createBaseIntent(boolean live, int widgetId) {
        Intent intent;
        if (live) {
            intent = IntentFactory.createMainIntent(context);
            intent.setAction("open");
        } else {
            intent = new Intent(this.getContext(), ForecastWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_item_id", widgetId);
        }

        return intent;
    }

    /**
     * Activity or broadcast follows the same live flag that createBaseIntent used, so the
     * PendingIntent kind matches the intent's target.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isLive, int requestCode) {
        // FLAG_UPDATE_CURRENT: the extras of an existing intent are replaced.
        return isLive ? PendingIntentFactory.getActivity(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntentFactory.getBroadcast(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only a location switch reloads the forecast from the cache, and only in non-debug builds
     * with caching enabled, as in onStart.
     */
    private void onWeatherSwitched(Event event) {
        LocationDelta delta = (LocationDelta) ((DeltaEvent) event).delta;
        if (delta.switched && !DebugFlags.isDebug && DisplayUtils2.isCacheEnabled) {
            Location location = widgetInfo.getLocation();
            YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
        }

    }

    private void onOrientationChanged(boolean isPortrait) {
        logDebug(getTag(), "onOrientationChanged: isPortrait=%b", isPortrait);
        updateWidget();
    }

    /**
     * Ignored while refreshing. Otherwise views are refreshed only when the delta covers
     * everything or the weather or the day, or carries a location; a delta with only other fields
     * set does nothing.
     */
    private void onMomentChanged(Event event) {
        if (refreshing) {
            return;
        }
        MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) event).delta;
        if (!delta.all) {
            if (!delta.weather) {
                if (!delta.day) {
                    if (delta.location == null) {
                        return;
                    }

                }
            }
        }

        refreshViews();
    }

    /**
     * Public entry for a refresh; skipped while the refreshing flag is set.
     */
    public void updateWidget() {
        if (refreshing) {
            return;
        }

        refreshViews();
    }

    /**
     * Unlike putDateExtras, writes "time" only for a nonzero time. The location id comes from the
     * widget's location, not from item.
     */
    protected void putLocationExtras(Intent intent, LocationInfo item, long time) {
        item.getId();
        intent.putExtra("locationId", widgetInfo.getLocation().getId());
        if (time == 0L) {
            intent.putExtra("live", true);
        } else {
            intent.putExtra("time", TimeFormat.formatTime(time));
        }

        intent.putExtra("appWidgetId", widgetInfo.getInfo().infoId);
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle bundle) {
        super.onAppWidgetOptionsChanged(bundle);
        this.config2 = new WidgetSize(bundle);
        this.refreshViews();
    }

    /**
     * Intents are handled only when widgetInfo exists and the widget is active. Only the first day
     * view handles them, which in a multi-size build is the view for the first listed size.
     */
    @Override
    public void onReceive(Intent intent) {
        if (this.widgetInfo == null) {
            return;
        }
        this.logDebug(this.getTag(), "onReceive: widgetId=%d, intent=%s", this.widgetInfo.getInfo().infoId, intent);
        if (!this.isActive()) {
            return;
        } else {
            if (!this.dayViews.isEmpty()) {
                ForecastController dayView = this.dayViews.get(0);
                dayView.handleIntent(intent);
            }

        }
    }

    /**
     * Passes the new active state to each existing day view as its interactive flag.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        Iterator iterator = this.dayViews.iterator();

        while (iterator.hasNext()) {
            ForecastController dayView = (ForecastController) iterator.next();
            dayView.setInteractive(active);
        }

    }

    @Override
    public void updateViews(RemoteViews remoteViews) {
        WidgetBackgroundHelper.applyRefreshState(remoteViews, this.getTheme(), this.refreshing);
        if (!this.active) {
            return;
        }
        this.setRefreshClick(remoteViews);
        int requestCode = ++requestCounter;
        Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntentFactory.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
    }

    /**
     * Returns null when the controller is disposed or a day view cannot be made; onUpdate then
     * pushes nothing.
     */
    @Override
    public RemoteViews createRemoteViews() {
        if (disposed) {
            return null;
        }
        long start = System.currentTimeMillis();
        // Old day views are disposed first, so dayViews ends up holding only the views of this
        // build.
        clearDayViews();
        boolean isPortrait = true;
        if (context.getResources().getConfiguration().orientation != 1) {
            isPortrait = false;
        }
        WidgetSize widgetSize = getWidgetConfig();
        List<SizeF> sizeList = widgetSize.getSizes();
        // From API level S on, when sizes are reported, one view is built per size, with its dp
        // width and height converted to px and rounded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizeList != null && !sizeList.isEmpty()) {
            Map<SizeF, RemoteViews> remoteViewsMap = new HashMap<>();
            for (SizeF sizeF : sizeList) {
                ForecastController dayView = this.createDayView(Math.round(DisplayUtils.dpToPxFloat(this.context, sizeF.getWidth())), Math.round(DisplayUtils.dpToPxFloat(this.context, sizeF.getHeight())));
                if (dayView == null) {
                    return null;
                }
                dayViews.add(dayView);
                remoteViewsMap.put(sizeF, dayView.createRemoteViews());
            }

            RemoteViews remoteViews;
            // Exactly two sizes on a new, supported widget use the RemoteViews landscape/portrait
            // constructor. Any other case passes the whole size map to RemoteViewsFactory.create.
            if (sizeList.size() == 2 && isNewWidget() && Devices.supported) {
                SizeF wide = sizeList.get(0);
                SizeF narrow = sizeList.get(1);
                // the wider size is used as the landscape layout, the narrower as the portrait one
                if (!(wide.getWidth() > narrow.getWidth())) {
                    SizeF swap = narrow;
                    narrow = wide;
                    wide = swap;
                }

                RemoteViews landscape = remoteViewsMap.get(wide);
                remoteViews = new RemoteViews(landscape, remoteViewsMap.get(narrow));
            } else {
                WidgetLogger.init();
                remoteViews = RemoteViewsFactory.create(remoteViewsMap);
            }

            Logger.logFormat(this.getTag(), "createView: finished in %d ms", System.currentTimeMillis() - start);
            return remoteViews;
        } else {
            // A single view, sized minWidth by maxHeight in portrait and maxWidth by minHeight in
            // landscape; for example, 250 to 400 dp wide and 110 to 180 dp tall gives 250x180 dp
            // in portrait.
            ForecastController dayView = this.createDayView(DisplayUtils.dpToPx(this.context, isPortrait ? widgetSize.minWidth : widgetSize.maxWidth), DisplayUtils.dpToPx(this.context, isPortrait ? widgetSize.maxHeight : widgetSize.minHeight));
            if (dayView == null) {
                return null;
            }
            dayViews.add(dayView);
            RemoteViews views = dayView.createRemoteViews();
            Logger.logFormat(this.getTag(), "createView: finished in %d ms", System.currentTimeMillis() - start);
            return views;
        }
    }

    @Override
    protected void onDisposeWidget() {
        Location location = widgetInfo.getLocation();
        if (location.onChange.hasListener(locationListener)) {
            location.onChange.remove(locationListener);
        }
        widgetInfo.getMomentModel().onChange.remove(momentListener);
        YoHost.getInstance().getWidgetSelectionController().onLocationEvent.removeListener(weatherListener);
        YoHost.getInstance().removeOrientationListener(orientationListener);
        updateDispatcher.removeAll();
        YoModel.remoteConfig.getOnChange().remove(remoteConfigListener2);
        this.clearDayViews();
    }

    @Override
    protected void onStart() {
        Location location = widgetInfo.getLocation();
        // The location id is required; it keys the cache update and the location-event filter.
        if (location.getId() == null) {
            throw new IllegalStateException("location.getId() is null");
        }
        LocationWeather weather = location.weather;
        location.onChange.add(locationListener);
        // Outside debug builds, the forecast's auto-updater runs in background mode with the long
        // forecast retry intervals, and auto-update follows the remote-config flag.
        if (!DebugFlags.isDebug) {
            if (DisplayUtils2.isCacheEnabled) {
                YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
            }

            ForecastWeather forecastWeather = weather.forecast;
            WeatherUpdater autoUpdater = forecastWeather.getAutoUpdater();
            autoUpdater.background = true;
            autoUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            boolean isAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            forecastWeather.setAutoUpdate(isAllowed);
        }

        YoModel.remoteConfig.getOnChange().add(remoteConfigListener2);
        // Views are refreshed before the moment and location-event listeners are attached, so
        // those listeners only see changes made after this first build.
        refreshViews();
        widgetInfo.getMomentModel().onChange.add(momentListener);
        YoHost.getInstance().getWidgetSelectionController().onLocationEvent.addListener(weatherListener);
    }

    @Override
    protected void onUpdate() {
        logDebug(getTag(), "doUpdateRemoteViews");

        RemoteViews views = this.createRemoteViews();
        if (views == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }

    @Override
    protected void onBackgroundLimitApplied() {
        ForecastWeather forecastWeather = widgetInfo.getLocation().weather.forecast;
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getLastResponseLongtermProviderId())) {
            forecastWeather.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"));
        }

    }

    @Override
    protected void onCurrentWeatherChanged() {
        ForecastWeather forecastWeather = widgetInfo.getLocation().weather.forecast;
        forecastWeather.setDownloadDelay(0L);
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getLastResponseLongtermProviderId())) {
            forecastWeather.loadWeather(true, 300000L, false);
        }
    }

    /**
     * Returns the dayViews field itself for the anonymous weather listener, so the caller iterates
     * the live list.
     */
    static List getDayViews(ForecastWidgetController controller) {
        return controller.dayViews;
    }

    /**
     * Any day view's update request rebuilds all day views through onUpdate, including the view
     * that asked.
     */
    private void onViewChanged(Event event) {
        onUpdate();
    }

    @Override
    public void setWidgetOptions(WidgetSize option) {
        super.setWidgetOptions(option);
    }
}
