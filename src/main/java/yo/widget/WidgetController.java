/*
 * Drives one home-screen widget tied to a location. Subclasses draw in onUpdate, while this base
 * class runs weather refreshes, lifecycle subscriptions and the intents that the widget's buttons
 * fire. The constructor wraps the WidgetInfo in a WidgetLocation. start subscribes to location,
 * remote-config and screen on/off signals, and dispose removes them and nulls widgetInfo, so
 * methods that read widgetInfo need a controller that has not been disposed. refreshWeather starts
 * current and, optionally, forecast loads and keeps each unfinished task with a finish listener.
 * onLoadFinish redraws once both task fields are null, lined up with the one-second refresh
 * animation.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.List;
import java.util.concurrent.TimeUnit;


import app.common.DebugFlags;
import app.debug.IntentFactory;
import app.host.YoHost;

import app.display.DisplayUtils2;
import util.PendingIntentFactory;

import rs.lib.mp.event.Signal;

import app.locale.Localizer;

import kotlin.Unit;

import widget2.WidgetConfigActivity;
import widget2.WidgetLocation;
import widget2.WidgetSize;

import app.common.AppContext;
import app.log.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.WeatherNumber;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
    /**
     * Shared by all controllers and incremented before each use by createUpdatePendingIntent,
     * createRefreshPendingIntent and nextRequestCode. Each call therefore gets a new request code,
     * starting at 1001.
     */
    public static int requestCounter = 1000;

    /**
     * One refresh animation cycle, 1000 ms. onLoadFinish delays the final redraw to the end of a
     * cycle.
     */
    private static final long animationPeriod = TimeUnit.SECONDS.toMillis(1);
    public static boolean enabled = true;
    /**
     * When false, updateRemoteViews still dispatches its event but skips reading options and
     * calling onUpdate.
     */
    public boolean updatesEnabled = true;
    /**
     * Gets a doUpdateRemoteViews event at the start of every updateRemoteViews call, even when
     * updates are disabled. dispose removes all its listeners.
     */
    public Signal<rs.lib.mp.event.Event> updateDispatcher = new Signal<>();
    protected Context context;
    protected final int targetId;
    protected final WidgetInfo config;
    /**
     * Set in the constructor and nulled by dispose. isDisposed tests this field for null.
     */
    protected WidgetLocation widgetInfo;
    /**
     * Checked by onDelayedLoadFinish, so a redraw posted before dispose does nothing when it
     * fires.
     */
    protected boolean disposed = false;
    private boolean started = false;
    protected boolean active = true;
    private boolean newWidget;
    protected boolean showForecast;
    /**
     * Set when refreshWeather leaves a load task running, and cleared by onLoadFinish. While true
     * it blocks refreshWeather and refreshViews and makes createRefreshPendingIntent return null.
     */
    protected boolean refreshing;
    /**
     * Start time of the last refresh. onLoadFinish uses it to find how far the animation cycle has
     * run.
     */
    private long lastRefreshTime;
    private String tag;
    private WidgetSize widgetOptions;
    private WidgetSettings theme;
    /**
     * Each task field is non-null only while its finish listener is attached. onLoadFinish waits
     * until both are null.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastTask;

    /**
     * Throws IllegalStateException when the info has no location id. The theme comes from the host
     * model's widget settings.
     */
    public WidgetController(Context context, WidgetInfo config, String tag) {
        this.context = context;
        this.tag = tag;
        if (config.locationId == null) throw new IllegalStateException("locationId is null");
        this.widgetInfo = new WidgetLocation(config);
        this.targetId = config.providerId;
        this.config = config;
        logDebug(this.tag, "init: " + config.infoId);
        setTheme(YoHost.getInstance().getModel().getWidgetSettings());
    }

    /**
     * App-local refresh broadcast that carries the widget's info id under extra_widget_id.
     */
    private Intent createRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("extra_widget_id", this.widgetInfo.getInfo().infoId);
        return intent;
    }

    /**
     * NEW_TASK is needed because the context may not be an activity, and CLEAR_TASK starts the
     * main activity in a fresh task.
     */
    public static void openLocation(Context context, String locationId, String dateIso8601, String element) {
        Intent intent = IntentFactory.createMainIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", dateIso8601);
        intent.putExtra("time", element);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Called by each finish listener after it clears its own task field, and with delayed=true
     * from the posted callback. It returns while either task is pending, so the redraw happens
     * once, after the last load. Example: 2350 ms after the refresh started, durationMs is 350, so
     * it posts a 650 ms delay and then runs again as delayed, which skips the timing check.
     */
    private void onLoadFinish(boolean delayed){
        Logger.logFormat(tag, "onLoadFinish: f=%b", delayed);
        if (currentWeatherTask != null) {
            logDebug(tag, "onLoadFinish: tasks NOT ready");
            return;
        }

        if (forecastTask != null) {
            logDebug(tag, "onLoadFinish: tasks NOT ready");
            return;
        }

        long dt = System.currentTimeMillis() - lastRefreshTime;
        long durationMs = dt % animationPeriod;
        // Within 20 ms of a cycle boundary counts as lined up, and the redraw happens at once.
        if (!delayed && durationMs > 20) {
            // wait until the current refresh animation cycle ends
            long delayMs = animationPeriod - durationMs;
            logDebug(tag, "onLoadFinish: delaying because of animation %d", delayMs);
            AppContext.getInstance().getMainThread().postDelayed(
                    () -> onDelayedLoadFinish(),
                    delayMs);
            return;
        }

        Logger.info(tag, "onLoadFinish: all tasks finished");
        // Cleared before the redraw, so onUpdate sees the finished state and the refresh button
        // gets a click intent again.
        refreshing = false;
        updateRemoteViews();
    }

    /**
     * The event is dispatched before the updatesEnabled check, so listeners hear about every
     * attempt. loadAppWidgetOptions runs outside the try, so its WidgetServiceDeadException
     * reaches the caller. Exceptions from onUpdate are logged and swallowed unless throwOnError is
     * set.
     */
    private void updateRemoteViews(){
        updateDispatcher.dispatch(new rs.lib.mp.event.Event("doUpdateRemoteViews"));
        if (!this.updatesEnabled) return;
        Bundle options = loadAppWidgetOptions();
        WidgetSize optionsWrapper = new WidgetSize(options);
        if (DebugFlags.isDebug){
            List<SizeF> sizes = optionsWrapper.getSizes();
            if (sizes == null) {
                logDebug(getTag(), "updating view: %s", optionsWrapper);
            }
            else{
                for(SizeF sizeF : sizes){
                    logDebug(getTag(), "updating view: widget size %s", sizeF);
                }
            }
        }
        try {
            onUpdate();
        } catch (Exception e) {
            Logger.logException(e);
            if (DebugFlags.throwOnError) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Broadcast to NanoWidgetProvider with the standard update action. A fresh request code keeps
     * intents built for different widgets from sharing one PendingIntent.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int widgetId, String locationId, int targetId){
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String) null);
        intent.putExtra("extra_target_id", targetId);
        return PendingIntentFactory.getBroadcast(context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens a config activity for an existing widget, since extra_new_widget is false, in a
     * cleared task.
     */
    public static Intent createWidgetIntent(Class<? extends WidgetConfigActivity> cls, Context context, int widgetId) {
        Intent intent = new Intent(context, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    /**
     * With useObjectTag set, the object's toString is returned so logs from separate instances can
     * be told apart. Otherwise the result is the tag from the constructor or setTag.
     */
    public String getTag() {
        if (DebugFlags.useObjectTag) {
            return this.toString();
        }
        return tag;
    }

    /**
     * Takes the id from the live Location rather than the locationId stored in the info.
     */
    protected void openLocationAt(String date, String time){
        WidgetLocation info = this.widgetInfo;
        String locationId = info.getLocation().getId();
        openLocation(this.context, locationId, date, time);
    }

    /**
     * Skips the logging call entirely when Logger is disabled.
     */
    protected void logDebug(String tag, String message, Object... args) {
        boolean allow = Logger.enabled && true;
        if (!allow) return;
        Logger.logFormat(tag, message, args);
    }

    public abstract RemoteViews createRemoteViews();

    /**
     * Only logs the size options and current orientation. It neither stores them nor redraws.
     */
    public void onAppWidgetOptionsChanged(Bundle options) {
        WidgetSize optionsWrapper = new WidgetSize(options);
        Resources resources = context.getResources();
        boolean isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Logger.logFormat(tag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, optionsWrapper);
    }

    /**
     * Ignored while a refresh is running. After starting the loads it redraws at once so the views
     * can show the refreshing state, and the final redraw comes from onLoadFinish. A task that is
     * already finished is not tracked. If every task is done, refreshing stays false and this
     * redraw is the only one.
     */
    public void refreshWeather() {
        Logger.logFormat(tag, "onRefreshWeather: myIsRefreshing=%b", refreshing);
        if (refreshing) return;

        lastRefreshTime = System.currentTimeMillis();
        WeatherLoadTask task;
        boolean isDone;

        {
            // current =================

            task = widgetInfo.getMomentModel().location.weather.current.loadWeather(true, 0, true);

            // A null task counts as done, so it never gets a listener.
            isDone = task == null || task.isFinished();

            if (task == null) {
                String tag = "onWidgetRefresh";
                String message = "currentWeatherReloadTask null";
                if (DebugFlags.isDebug) {
                    // Debug builds fail fast. Other builds report the error and continue without
                    // tracking a current task.
                    throw new RuntimeException(message);
                }
                DebugFlags.reportError(tag, message);
                refreshing = false;
            } else if (!isDone) {
                refreshing = true;
                currentWeatherTask = task;
                task.onFinishSignal.add(currentLoadFinishListener);
            }

            Logger.logFormat(tag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", task, isDone);
        }

        if (showForecast) {
            // forecast =================
            task = widgetInfo.getMomentModel().location.weather.forecast.loadWeather(true, 0, true);

            isDone = task == null || task.isFinished();

            if (task == null) {
                String tag = "onWidgetRefresh";
                String message = "forecastTask null";
                if (DebugFlags.isDebug) {
                    throw new RuntimeException(message);
                }
                // Unlike the current-weather case, this leaves refreshing alone, since the current
                // load may already have set it to true.
                DebugFlags.reportError(tag, message);
            } else if (!isDone) {
                refreshing = true;
                forecastTask = task;
                task.onFinishSignal.add(forecastLoadFinishListener);
            }

            Logger.logFormat(tag, "onRefreshWeather: forecastTask=%s, finished=%b", task, isDone);
        }

        Logger.logFormat(tag, "onRefreshWeather: show refreshing=%b", refreshing);
        this.updateRemoteViews();
    }

    /**
     * Selects the location by the id stored in the widget info, then redraws unless a refresh is
     * running.
     */
    public void selectLocation() {
        WidgetLocation info = this.widgetInfo;
        WidgetInfo config2 = info.getInfo();
        String locationId = config2.locationId;
        info.getLocation().select(locationId);
        this.refreshViews();
    }

    /**
     * Wraps the main intent in a PendingIntent with a fresh request code and sends it at once. A
     * CanceledException is only printed.
     */
    protected void sendOpenIntent() {
        Intent launchIntent = IntentFactory.createMainIntent(this.context);
        launchIntent.putExtra("appWidgetId", this.widgetInfo.getInfo().infoId);
        launchIntent.putExtra("locationId", this.widgetInfo.getLocation().getId());
        PendingIntent intent = PendingIntentFactory.getActivity(getContext(), nextRequestCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every subscription made here is removed in dispose. Outside test mode it may seed current
     * weather from the cache, puts the current-weather auto updater in background mode with the
     * long retry intervals, and enables auto update only if remote config allows aggressive
     * background downloads. onStart runs after all subscriptions are in place.
     */
    public void start() {
        if (Logger.enabled) {
            Logger.log("WidgetController.start(), id=" + this.getWidgetId());
        }
        this.started = true;
        Location location = this.widgetInfo.getLocation();
        location.onChange.add(this.locationChangeListener);
        LocationWeather weather = location.weather;
        if (!DebugFlags.testMode) {
            if (DisplayUtils2.isCacheEnabled) {
                YoHost.getInstance().getModel().getWeatherManager().updateWeatherFromCache(this.widgetInfo.getInfo().locationId, "current");
            }
            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            current.setAutoUpdate(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed());
        }
        YoModel.remoteConfig.getOnChange().add(this.remoteConfigListener);
        YoHost.getInstance().screenOnSignal.add(this.currentWeatherListener);
        YoHost.getInstance().screenOffSignal.add(this.limitedDelayListener);
        this.onStart();
    }

    protected void setPressureText(RemoteViews views, int controlId) {
        MomentWeather myWeather = this.widgetInfo.getMomentModel().weather;
        WeatherNumber pressureInfo = myWeather.pressure;
        String text = Localizer.get("Pressure") + " ";
        // Shows a question mark when pressure has an error or there is no weather at all.
        if (pressureInfo.getError() != null || !myWeather.getHave()) {
            text += "?";
        } else {
            text += WeatherUtil.formatPressureValue(myWeather);
            if (!Float.isNaN(WeatherUtil.selectTrend(myWeather))) {
            }
        }

        this.setText(views, controlId, text);

    }

    /**
     * Does nothing if already refreshing
     */
    public void refreshViews() {
        // A skipped call is not lost: onLoadFinish redraws when the running refresh ends.
        if (refreshing) return;
        updateRemoteViews();
    }

    /**
     * The device theme keeps the view's own color. Any other theme forces the theme color fully
     * opaque, so 0x80FF0000 becomes 0xFFFF0000.
     */
    protected void applyTextColor(RemoteViews views, int controlId) {
        if (getTheme().getTheme() != WidgetSettings.Theme.THEME_DEVICE) {
            views.setTextColor(controlId, 0xff000000 | theme.getTextColor());
        }
    }

    protected void setText(RemoteViews views, int controlId, String text) {
        views.setTextViewText(controlId, text);
        applyTextColor(views, controlId);
    }

    protected void setRefreshClick(RemoteViews views) {
        PendingIntent intent = createRefreshPendingIntent();
        views.setOnClickPendingIntent(R.id.btn_refresh, intent);
    }

    /**
     * Returns null while refreshing, so setRefreshClick then passes null as the refresh button's
     * click intent.
     */
    protected PendingIntent createRefreshPendingIntent() {
        if (refreshing) return null;

        Intent intent = createRefreshIntent();
        return PendingIntentFactory.getBroadcast(context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The settings click reuses the update broadcast with the info id, the live location id and
     * the target id.
     */
    protected PendingIntent createSettingsPendingIntent() {
        return createUpdatePendingIntent(context, this.widgetInfo.getInfo().infoId, this.widgetInfo.getLocation().getId(), this.targetId);
    }

    /**
     * Detaches the task listeners first, so a late finish cannot reach onLoadFinish. A delayed
     * finish that was already posted is stopped by the disposed flag.
     */
    public void dispose() {
        logDebug(this.tag, "dispose: id=%d", this.getWidgetId());
        this.disposed = true;
        if (currentWeatherTask != null) {
            currentWeatherTask.onFinishSignal.remove(currentLoadFinishListener);
            currentWeatherTask = null;
        }
        if (forecastTask != null) {
            forecastTask.onFinishSignal.remove(forecastLoadFinishListener);
            forecastTask = null;
        }
        WidgetLocation info = this.widgetInfo;
        Location location = info.getLocation();
        // The check lets dispose run on a controller whose start never added this listener.
        if (location.onChange.hasListener(locationChangeListener)) {
            location.onChange.remove(locationChangeListener);
        }
        YoModel.remoteConfig.getOnChange().remove(remoteConfigListener);
        YoHost.getInstance().screenOnSignal.remove(currentWeatherListener);
        YoHost.getInstance().screenOffSignal.remove(limitedDelayListener);
        updateDispatcher.removeAll();
        // Subclass cleanup runs before widgetInfo is disposed and nulled, so onDisposeWidget can
        // still read it.
        this.onDisposeWidget();
        this.widgetInfo.dispose();
        this.widgetInfo = null;
    }

    protected abstract void onDisposeWidget();

    protected abstract void onStart();

    protected abstract void onUpdate();

    /**
     * Hook called after the screen-off listener has possibly set a background download delay.
     */
    protected void onBackgroundLimitApplied() {
        // do nothing
    }

    /**
     * Hook called by the screen-on listener after it resets the download delay.
     */
    protected void onCurrentWeatherChanged()
    {
        // do nothing
    }

    /**
     * Routes through onReceive to onWidgetIntent, which is empty here.
     */
    public void handleIntent(Intent intent) {
        onReceive(intent);
    }

    public void onReceive(Intent intent) {
        onWidgetIntent(intent);
    }

    public void onWidgetIntent(Intent intent) {
        // do nothing
    }


    /**
     * Any failure from AppWidgetManager is rethrown as WidgetServiceDeadException, which
     * updateRemoteViews does not catch.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected Bundle loadAppWidgetOptions() {
        // retrieve widget's size
        Context context = this.getContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle options;
        try {
            options = appWidgetManager.getAppWidgetOptions(this.widgetInfo.getInfo().infoId);
        } catch (Exception e) {
            throw new WidgetServiceDeadException(e);
        }
        return options;
    }

    /**
     * Removes itself and clears currentWeatherTask before calling onLoadFinish, which reads the
     * null field as this load being done.
     */
    private rs.lib.mp.event.EventListener currentLoadFinishListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            logDebug(tag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
            currentWeatherTask.onFinishSignal.remove(currentLoadFinishListener);
            currentWeatherTask = null;

            onLoadFinish(false);
        }
    };

    /**
     * Same steps for the forecast task, so the two finishes can arrive in either order.
     */
    private rs.lib.mp.event.EventListener forecastLoadFinishListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            logDebug(tag, "onEvent: %s, finished=%b", event, forecastTask.isFinished());
            forecastTask.onFinishSignal.remove(forecastLoadFinishListener);
            forecastTask = null;

            onLoadFinish(false);
        }
    };

    /**
     * Runs from the main-thread post after the animation delay. It returns null only to match the
     * Unit return type, and does nothing once disposed.
     */
    private Unit onDelayedLoadFinish()
    {
        if (disposed) return null;
        onLoadFinish(true);
        return null;
    }

    /**
     * Every event on location.onChange is cast to a DeltaEvent carrying a LocationDelta. Only
     * switched deltas, outside test mode and with caching on, load cached current weather for the
     * new location id.
     */
    private rs.lib.mp.event.EventListener locationChangeListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event e) {
            rs.lib.mp.event.DeltaEvent event = (rs.lib.mp.event.DeltaEvent) e;
            LocationDelta delta = (LocationDelta) event.delta;
            if (!delta.switched) return;
            if (!DebugFlags.testMode && DisplayUtils2.isCacheEnabled) {
                Location location = widgetInfo.getLocation();
                YoHost.getInstance().getModel().getWeatherManager().updateWeatherFromCache(location.getId(), "current");
            }
        }
    };

    public int getWidgetId() {
        return this.widgetInfo.getInfo().infoId;
    }

    public boolean isNewWidget() {
        return this.newWidget;
    }

    public WidgetLocation getWidgetInfo() {
        return this.widgetInfo;
    }

    /**
     * Draws from the same shared counter as the static factories.
     */
    public int nextRequestCode() {
        return ++requestCounter;
    }

    public WidgetSettings getTheme() {
        return theme;
    }

    /**
     * Tests widgetInfo instead of the disposed flag. dispose sets both.
     */
    public boolean isDisposed() {
        return this.widgetInfo == null;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isStarted() {
        return this.started;
    }

    protected void openDefaultLocation(){
        openLocationAt(null, null);
    }

    public void setUpdatesEnabled(boolean value) {
        this.updatesEnabled = value;
    }

    public void setWidgetOptions(WidgetSize widgetSize) {
        this.widgetOptions = widgetSize;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNewWidget(boolean afterInstall) {
        this.newWidget = afterInstall;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTheme(WidgetSettings theme) {
        this.theme = theme;
    }

    /**
     * Re-applies the aggressive-download setting to current-weather auto update on every
     * remote-config change, matching what start set.
     */
    private rs.lib.mp.event.EventListener remoteConfigListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            boolean isAllow = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            widgetInfo.getLocation().weather.current.setAutoUpdate(isAllow);
        }
    };

    /**
     * On screen on, clears any background download delay. If the last response's provider is
     * limited in the background, it requests a reload with 300000 as the second argument. The hook
     * runs last.
     */
    private rs.lib.mp.event.EventListener currentWeatherListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            CurrentWeather current = widgetInfo.getLocation().weather.current;
            current.setDownloadDelay(0);
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                current.loadWeather(true, 300000, false);
            }
            onCurrentWeatherChanged();
        }
    };

    /**
     * On screen off, a provider limited in the background gets the remote-config delay
     * limit_background_weather_delay_ms. Screen on resets the delay to 0.
     */
    private rs.lib.mp.event.EventListener limitedDelayListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            CurrentWeather current = widgetInfo.getLocation().weather.current;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                long delayMs = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
                current.setDownloadDelay(delayMs);
            }
            onBackgroundLimitApplied();
        }
    };

    /**
     * Unchecked wrapper for failures when reading widget options from AppWidgetManager.
     */
    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception e) {
            super(e);
        }
    }

    /**
     * Config activity intent for this controller's widget id.
     */
    protected Intent createIntent(Class<? extends WidgetConfigActivity> cls) {
        return createWidgetIntent(cls, this.context, this.widgetInfo.getInfo().infoId);
    }

    public Context getContext() {
        return this.context;
    }

    public WidgetSize getOptions() {
        return this.widgetOptions;
    }
}
