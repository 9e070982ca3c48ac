/*
 * Drives one home-screen clock widget: it builds RemoteViews through view holders and pushes them
 * to AppWidgetManager. Widgets whose provider id is 6 take the multi-layout path with
 * ClockSmallExtendedViewController holders, and all others use ClockWidgetController holders.
 * onStart subscribes to the moment model, the host's moment signal, optional screen-on broadcasts
 * and an alarms content cursor, and each of these leads back to refreshViews or onUpdate;
 * onDisposeWidget removes the same subscriptions. The viewHolders list is shared state: every
 * rebuild empties it through clearViewHolders before filling it again. Non-launch click intents
 * are broadcasts to ClockWidgetProvider tagged with extra_target_id 3, the value onWidgetIntent
 * checks before offering an intent to the holders.
 */
package clockwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alarms.AlarmsProvider;

import widgetview.ClockWidgetState;

import app.common.AppContext;
import app.log.Logger;

import app.common.DebugFlags;

import app.state.Devices;

import app.host.MomentEvent;
import app.host.YoHost;

import app.debug.IntentFactory;

import resources.ResourceSource;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import text.StringUtils;

import app.sound.TimeFormat;

import app.display.DisplayUtils;
import util.IntentUtils;
import util.PendingIntentFactory;

import wallpaper.WallpaperSettings;

import widget.AlarmIntentFactory;
import widget.ForecastIntentFactory;

import widget2.WidgetSize;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;

public class ClockWidgetController2 extends WidgetController {
    /**
     * Alarms cursor opened in onStart and closed in onDisposeWidget; it stays open only so that
     * alarmsObserver hears changes to the alarms table.
     */
    private Cursor alarmsCursor;
    private ContentObserver alarmsObserver;
    /**
     * Kept in a field so that onDisposeWidget can remove the same listener instance it added in
     * onStart.
     */
    private EventListener momentModelListener = (EventListener<Event>) event -> {
        onMomentModelChange(event);
    };
    private EventListener alarmsListener = (EventListener<Event>) event -> {
        onMomentChanged(event);
    };
    /**
     * Registered in the constructor and removed in onDisposeWidget; on each orientation change it
     * resizes and redraws.
     */
    private final YoHost.OrientationListener stateChangeListener = isPortrait -> {
        onConfigChanged(isPortrait);
    };
    private final ResourceSource resourceSource;
    /**
     * Reacts only to ACTION_SCREEN_ON, redrawing so that the clock is current when the display
     * wakes; it is registered only when Devices.refreshOnScreenOn is set.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                refreshViews();
            }
        }
    };
    /**
     * Holders behind the views last built; onWidgetIntent searches them, and each rebuild replaces
     * them through clearViewHolders.
     */
    private List<WidgetPresenter> viewHolders = new ArrayList<>();

    public ClockWidgetController2(Context context, WidgetInfo widgetInfo) {
        // The log tag depends on the provider id, and createRemoteViews branches on the same value
        // of 6.
        super(context, widgetInfo, widgetInfo.providerId == 6 ? "SmallClockWidgetController" : "BigClockWidgetController");
        if (DebugFlags.isDebug) {
            setTag(toString());
        }
        this.resourceSource = new ResourceSource(this.context);
        // Initial size comes from the stored widget options, so the size is logged before onStart
        // runs.
        Bundle widgetOptions = loadAppWidgetOptions();
        updateWidgetSize(widgetOptions);
        YoHost.getInstance().addOrientationListener(this.stateChangeListener);
    }

    /**
     * With launchApp it opens the main activity with action "open". Otherwise it builds a
     * broadcast to ClockWidgetProvider carrying extra_target_id 3 and the item id, which
     * onWidgetIntent uses to send the intent to the view holders.
     */
    private Intent createUpdateIntent(boolean launchApp, int itemId) {
        Intent result;
        if (launchApp) {
            result = IntentFactory.createMainIntent(this.context);
            result.setAction("open");
        } else {
            result = new Intent(getContext(), ClockWidgetProvider.class);
            result.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            result.putExtra("extra_target_id", 3);
            result.putExtra("extra_item_id", itemId);
        }
        return result;
    }

    /**
     * The kind of PendingIntent must match the intent: an activity start for the main intent, a
     * broadcast for the provider intent. FLAG_UPDATE_CURRENT replaces extras on an existing
     * PendingIntent with the same request code and an equal intent, so each caller passes its own
     * code.
     */
    private PendingIntent createPendingIntent(Intent requestIntent, boolean launchApp, int requestCode) {
        if (launchApp) {
            return PendingIntentFactory.getActivity(getContext(), requestCode, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntentFactory.getBroadcast(getContext(), requestCode, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * The momentModel argument is not read; the extras come from this widget's id, its location
     * and the date formatted from when.
     */
    private PendingIntent createMomentPendingIntent(int itemId, boolean launchApp, LocationInfo momentModel, long when) {
        Intent requestIntent = createUpdateIntent(launchApp, itemId);
        putWidgetExtras(requestIntent, when);
        return createPendingIntent(requestIntent, launchApp, nextRequestCode());
    }

    /**
     * The item id is fixed at -1, so the holders receive -1 in extra_item_id for live intents
     * whatever id the factory was given.
     */
    private PendingIntent createLivePendingIntent(int itemId, boolean launchApp, LocationInfo momentModel, long when) {
        Intent requestIntent = createUpdateIntent(launchApp, -1);
        putLocationTimeExtras(requestIntent, momentModel, when);
        return createPendingIntent(requestIntent, launchApp, nextRequestCode());
    }

    private void onMomentModelChange(Event e) {
        if (Logger.enabled) {
            Logger.info(getTag(), "onMomentModelChange()");
        }
        // While a refresh is in progress, model changes do not start another rebuild.
        if (this.refreshing) {
            return;
        }
        refreshViews();
    }

    private void onMomentChanged(Event event) {
        MomentEvent momentEvent = (MomentEvent) event;
        // An event for any other location only triggers a redraw; the widget's moment is copied
        // only when the event's location equals the widget location's id or its resolved id.
        if (!StringUtils.equals(this.widgetInfo.getLocation().getId(), momentEvent.locationId) && !StringUtils.equals(this.widgetInfo.getLocation().getResolvedId(), momentEvent.locationId)) {
            refreshViews();
            return;
        }
        MomentModel momentModel = this.widgetInfo.getMomentModel();
        // The order matters: assign the moment, invalidate every cached value, then apply, so that
        // the redraw reads recomputed values.
        momentModel.moment.assign(momentEvent.moment);
        momentModel.invalidateAll();
        momentModel.apply();
        refreshViews();
    }

    private void onConfigChanged(boolean isPortrait) {
        // Options are reloaded because the launcher keeps separate portrait and landscape sizes.
        Bundle widgetOptions = loadAppWidgetOptions();
        updateWidgetSize(widgetOptions);
        refreshViews();
    }

    private void putWidgetExtras(Intent intent, long when) {
        intent.putExtra("appWidgetId", this.widgetInfo.getInfo().infoId);
        intent.putExtra("locationId", this.widgetInfo.getLocation().getId());
        intent.putExtra("date", TimeFormat.formatDate(when));
    }

    /**
     * A size from getOptions wins over the bundle passed in. In portrait the portrait width and
     * height are converted to pixels, otherwise the landscape pair; the result is only logged.
     */
    private void updateWidgetSize(Bundle options) {
        WidgetSize size = new WidgetSize(options);
        if (getOptions() != null) {
            size = getOptions();
        }
        boolean vertical = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int pxWidth = DisplayUtils.dpToPx(this.context, vertical ? size.portraitWidth : size.landscapeWidth);
        int pxHeight = DisplayUtils.dpToPx(this.context, vertical ? size.portraitHeight : size.landscapeHeight);
        logDebug(getTag(), "updateWidgetSize: width=%d, height=%d", pxWidth, pxHeight);
    }

    private RemoteViews fillClickIntents(RemoteViews views) {
        // The whole widget opens settings; the time and date areas then get their own actions,
        // which take over taps on those views.
        views.setOnClickPendingIntent(R.id.root, createSettingsPendingIntent());
        Intent clockIntent = new Intent("android.intent.action.SHOW_ALARMS");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the widget host
        // rather than from an activity context.
        clockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags; it does not collide with the calendar PendingIntent because
        // the two intents differ in action and component.
        views.setOnClickPendingIntent(R.id.time, PendingIntentFactory.getActivity(this.context, 0, clockIntent, 0));
        Intent calendarIntent = new Intent("android.intent.action.VIEW");
        calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
        // If no activity resolves the calendar component, the date view keeps whatever click
        // action the layout already had.
        if (IntentUtils.canResolve(this.context, calendarIntent)) {
            views.setOnClickPendingIntent(R.id.date, PendingIntentFactory.getActivity(this.context, 0, calendarIntent, 0));
        }
        return views;
    }

    private PendingIntent createConfigPendingIntent() {
        // Pre-increments the counter shared through WidgetController, so every config
        // PendingIntent gets a new request code and FLAG_UPDATE_CURRENT never overwrites an
        // earlier one.
        int requestCode = ++WidgetController.requestCounter;
        Intent intent = createIntent(this.widgetInfo.getInfo().providerId == 6 ? ClockSmallWidgetConfigurationActivity.class : ClockWidgetConfigurationActivity.class);
        return PendingIntentFactory.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds views for providers other than 6. It uses a single started holder when no size list
     * exists or the platform is older than Android 12; otherwise it builds one holder and layout
     * per reported size.
     */
    private RemoteViews createClockRemoteViews() {
        clearViewHolders();
        Bundle options = loadAppWidgetOptions();
        WidgetSize size = new WidgetSize(options);
        boolean vertical = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = vertical ? size.portraitWidth : size.landscapeWidth;
        int height = vertical ? size.portraitHeight : size.landscapeHeight;
        int mobileWidth = DisplayUtils.dpToPx(this.context, width);
        int mobileHeight = DisplayUtils.dpToPx(this.context, height);
        List<SizeF> sizes = size.getSizes();
        // The size-keyed path is used only on Android 12 and later with a non-empty size list; a
        // null list also falls back here.
        if (sizes == null || sizes.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ClockWidgetController viewHolder = new ClockWidgetController(this.widgetInfo);
            viewHolder.setWidgetInfos(getTheme());
            viewHolder.setWidth(mobileWidth);
            viewHolder.setHeight(mobileHeight);
            viewHolder.setRefreshing(this.refreshing);
            viewHolder.setConfigClickAction(() -> getRetryConfigIntent());
            viewHolder.setRefreshClickAction(() -> getRetryClickIntent());
            viewHolder.setupTickers(this);
            // A state change in the holder calls onUpdate, which rebuilds every view and pushes it
            // to the widget again.
            viewHolder.updateEvent.addListener(state -> {
                onStateUpdated(state);
            });
            viewHolder.start();
            this.viewHolders.add(viewHolder);
            return fillClickIntents(viewHolder.buildRemoteViews());
        } else {
            // One layout per size the launcher may show the widget at
            Map<SizeF, RemoteViews> viewMap = new HashMap<>();
            for (SizeF viewSize : sizes) {
                ClockWidgetController viewHolder = new ClockWidgetController(this.widgetInfo);
                viewHolder.setWidgetInfos(getTheme());
                // SizeF values are float dp and are rounded before conversion, so a width of 110.6
                // becomes 111 dp.
                viewHolder.setWidth(DisplayUtils.dpToPx(this.context, Math.round(viewSize.getWidth())));
                viewHolder.setHeight(DisplayUtils.dpToPx(this.context, Math.round(viewSize.getHeight())));
                viewHolder.setRefreshing(this.refreshing);
                // Holders in this branch are not started and get no update listener; only their
                // built views and click actions are kept.
                viewHolder.setConfigClickAction(() -> getStartConfigIntent());
                viewHolder.setRefreshClickAction(() -> getStartClickIntent());
                this.viewHolders.add(viewHolder);
                viewMap.put(viewSize, fillClickIntents(viewHolder.buildRemoteViews()));
            }
            WidgetLogger.init();
            return RemoteViewsFactory.create(viewMap);
        }
    }

    /**
     * Views for provider 6 follow the same two paths as createClockRemoteViews, but use
     * ClockSmallExtendedViewController holders configured by createViewHolder.
     */
    private RemoteViews createMultiRemoteViews() {
        // As in createClockRemoteViews, previous holders are disposed first so that rebuilt views do
        // not leave stale holders behind.
        clearViewHolders();
        Bundle options = loadAppWidgetOptions();
        WidgetSize size = new WidgetSize(options);
        List<SizeF> sizes = size.getSizes();
        if (sizes == null || sizes.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ClockSmallExtendedViewController viewHolder = createViewHolder();
            boolean vertical = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int width = vertical ? size.portraitWidth : size.landscapeWidth;
            int height = vertical ? size.portraitHeight : size.landscapeHeight;
            int pxWidth = DisplayUtils.dpToPx(this.context, width);
            int pxHeight = DisplayUtils.dpToPx(this.context, height);
            // The orientation flag passed here comes from the device configuration, not from the
            // shape of the widget.
            viewHolder.setSize(pxWidth, pxHeight, vertical);
            viewHolder.setController(this);
            viewHolder.start();
            viewHolder.updateSignal.addListener(bounds -> {
                onBoundsUpdated(bounds);
            });
            this.viewHolders.add(viewHolder);
            return fillClickIntents(viewHolder.createRemoteViews());
        } else {
            Map<SizeF, RemoteViews> viewMap = new HashMap<>();
            for (int i = 0; i < sizes.size(); i++) {
                SizeF viewSize = sizes.get(i);
                ClockSmallExtendedViewController viewHolder = createViewHolder();
                int pixelWidth = DisplayUtils.dpToPx(this.context, Math.round(viewSize.getWidth()));
                int pixelHeight = DisplayUtils.dpToPx(this.context, Math.round(viewSize.getHeight()));
                // Each size decides its own orientation: 120x180 dp gives true, while a square
                // 150x150 gives false, since the height must be strictly greater.
                boolean vertical2 = viewSize.getHeight() > viewSize.getWidth();
                viewHolder.setSize(pixelWidth, pixelHeight, vertical2);
                this.viewHolders.add(viewHolder);
                viewMap.put(viewSize, fillClickIntents(viewHolder.createRemoteViews()));
            }
            if (DebugFlags.verboseLog) {
                Logger.infoFormat(getTag(), "view count %d", viewMap.size());
            }
            WidgetLogger.init();
            return RemoteViewsFactory.create(viewMap);
        }
    }

    private ClockSmallExtendedViewController createViewHolder() {
        // Every holder shares the widget's single MomentModel, so a moment assigned in
        // onMomentChanged reaches all layouts.
        ClockSmallExtendedViewController viewHolder = new ClockSmallExtendedViewController(this.widgetInfo.getMomentModel());
        viewHolder.setState(ClockWidgetState.create(getTheme(), this.config));
        viewHolder.getViewController().setLeftAction(() -> getRefreshClickIntent());
        viewHolder.getViewController().setRightAction(() -> getRefreshConfigIntent());
        // These adapters let the holder build moment and live PendingIntents without a reference
        // to this controller.
        AlarmIntentFactory alarmIntentFactory = (itemId2, launchApp2, momentModel2, when2) -> {
            return createMomentPendingIntent(itemId2, launchApp2, momentModel2, when2);
        };
        ForecastIntentFactory forecastIntentFactory = (id, launchApp, info, when) -> {
            return createLivePendingIntent(id, launchApp, info, when);
        };
        viewHolder.setSettingsState(alarmIntentFactory);
        viewHolder.setClockStyle(forecastIntentFactory);

        WallpaperSettings wallpaperSettings = YoHost.getInstance().getWidgetSelectionController();
        // Falls back to day 0 when the host has no selection controller.
        int currentWallpaperId = wallpaperSettings != null ? wallpaperSettings.getSelectedDay(this.widgetInfo.getInfo().infoId) : 0;
        viewHolder.setSelectedDay(currentWallpaperId);
        viewHolder.setState(ClockWidgetState.create(getTheme(), this.config));
        viewHolder.setRefreshing(this.refreshing);
        viewHolder.setActive(isActive());
        return viewHolder;
    }

    /**
     * Calls onUpdate on every current holder, then empties the list so that a rebuild starts with
     * no holders.
     */
    private void clearViewHolders() {
        Iterator<WidgetPresenter> it = this.viewHolders.iterator();
        while (it.hasNext()) {
            WidgetPresenter holder = it.next();
            holder.onUpdate();
        }
        this.viewHolders.clear();
    }

    @Override // yo.widget.WidgetController
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        super.onAppWidgetOptionsChanged(newOptions);
        updateWidgetSize(newOptions);
        int state = this.widgetInfo.getInfo().providerId;
        refreshViews();
    }

    /**
     * The locationId extra is taken from the widget's location, not from the argument. A when of 0
     * marks the intent as live instead of carrying a time.
     */
    protected void putLocationTimeExtras(Intent intent, LocationInfo momentModel, long when) {
        String locationId = momentModel.getId();
        intent.putExtra("locationId", this.widgetInfo.getLocation().getId());
        if (when == 0) {
            intent.putExtra("live", true);
        } else {
            intent.putExtra("time", TimeFormat.formatTime(when));
        }
        intent.putExtra("appWidgetId", this.widgetInfo.getInfo().infoId);
    }

    @Override // yo.widget.WidgetController
    public void onWidgetIntent(Intent intent) {
        super.onWidgetIntent(intent);
        if (this.widgetInfo == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        int targetId = intent.getIntExtra("extra_target_id", -1);
        // Target id 3 marks intents from createUpdateIntent; they go only to the holders and
        // return even if no holder claims them.
        if (targetId == 3) {
            // The first view holder that handles the intent consumes it
            Iterator<WidgetPresenter> it = this.viewHolders.iterator();
            while (it.hasNext()) {
                WidgetPresenter viewHolder = it.next();
                if (viewHolder.onIntent(intent)) {
                    return;
                }
            }
            return;
        }
        // Other intents need a locationId extra to reach openDefaultLocation; without it nothing
        // happens.
        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }
        openDefaultLocation();
    }

    @Override // yo.widget.WidgetController
    public RemoteViews createRemoteViews() {
        // Provider id 6 selects the multi-layout builder; any other id uses the clock builder.
        if (this.widgetInfo.getInfo().providerId == 6) {
            return createMultiRemoteViews();
        } else {
            return createClockRemoteViews();
        }
    }

    @Override // yo.widget.WidgetController
    protected void onDisposeWidget() {
        if (Devices.refreshOnScreenOn) {
            this.context.unregisterReceiver(this.screenOnReceiver);
        }
        this.widgetInfo.getMomentModel().onChange.remove(this.momentModelListener);
        YoHost.getInstance().getWidgetSelectionController().onMomentChange.removeListener(this.alarmsListener);
        YoHost.getInstance().removeOrientationListener(this.stateChangeListener);
        clearViewHolders();
        Cursor cursor = this.alarmsCursor;
        if (cursor != null) {
            // The observer is detached before the cursor closes, and the field is nulled so that a
            // later dispose skips this block.
            cursor.unregisterContentObserver(this.alarmsObserver);
            this.alarmsCursor.close();
            this.alarmsCursor = null;
        }
        this.alarmsObserver = null;
    }

    @Override // yo.widget.WidgetController
    protected void onStart() {
        // Draws once before subscribing, so the widget shows content even if no event arrives.
        refreshViews();
        this.widgetInfo.getMomentModel().onChange.add(this.momentModelListener);
        YoHost.getInstance().getWidgetSelectionController().onMomentChange.addListener(this.alarmsListener);
        if (Devices.refreshOnScreenOn) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            this.context.registerReceiver(this.screenOnReceiver, intentFilter);
        }
        // A query may return null, which is why registering the observer is guarded.
        Cursor query = this.context.getContentResolver().query(AlarmsProvider.Alarms.CONTENT_URI, null, null, null, null);
        this.alarmsCursor = query;
        // Posted on the app handler; any change to the alarms data rebuilds and pushes the views
        // through onUpdate.
        ContentObserver observer = new ContentObserver(AppContext.getInstance().getHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Logger.debug(ClockWidgetController2.this.getTag(), "onAlarmsUpdated");
                ClockWidgetController2.this.onUpdate();
            }
        };
        this.alarmsObserver = observer;
        Cursor cursor = this.alarmsCursor;
        if (cursor != null) {
            cursor.registerContentObserver(observer);
        }
    }

    @Override // yo.widget.WidgetController
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void onUpdate() {
        if (Logger.enabled) {
            Logger.info(getTag(), "doUpdateRemoteViews(), id=" + getWidgetId());
        }
        RemoteViews rv = createRemoteViews();
        if (rv == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), rv);
    }

    private PendingIntent getStartConfigIntent() {
        return createConfigPendingIntent();
    }

    private PendingIntent getStartClickIntent() {
        return createRefreshPendingIntent();
    }

    /**
     * Holder state changes call a full rebuild and push through onUpdate.
     */
    private void onStateUpdated(Object o) {
        onUpdate();
    }

    private PendingIntent getRetryConfigIntent() {
        return createConfigPendingIntent();
    }

    private PendingIntent getRetryClickIntent() {
        return createRefreshPendingIntent();
    }

    /**
     * Bound changes from multi-layout holders also lead to a full rebuild.
     */
    private void onBoundsUpdated(Object event) {
        onUpdate();
    }

    private PendingIntent getRefreshConfigIntent() {
        return createConfigPendingIntent();
    }

    private PendingIntent getRefreshClickIntent() {
        return createRefreshPendingIntent();
    }
}
