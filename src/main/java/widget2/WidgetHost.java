/*
 * Keeps the live WidgetController for each app widget id and coordinates it with the persisted
 * WidgetSettings in the host model. start restores a controller for every stored widget the
 * launcher still binds and purges the unbound ones. createWidget and finishConfig add controllers,
 * register the refresh broadcast receiver once, and announce the new id on widgetIdEvents. A
 * refresh broadcast carrying a widget id goes to that controller's refreshWeather. Location info
 * for a widget's resolved location id must exist before a controller is built; if it is missing, a
 * download is scheduled or an exception is recorded, and the widget is skipped.
 */
package widget2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import clockwidget.ClockWidgetController2;
import app.common.DebugFlags;
import app.common.AppContext;
import app.log.Logger;
import app.diagnostics.Analytics2;
import app.diagnostics.CrashReporter;
import app.display.DisplayUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import widget.ForecastWidgetController;
import app.host.YoHost;
import app.widget.inspector.ClockWidgetController;
import app.widget.MiniWidgetController;
import app.widget.NanoWidgetController;
import model.HostModel;
import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.app.R;
import yo.host.worker.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class WidgetHost {

    /**
     * Created and registered lazily by registerRefreshReceiver; a non-null value means it is
     * already registered, so registration happens at most once.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Keyed by app widget id. Entries are added only through addController and removed only
     * through removeController.
     */
    private SparseArray<WidgetController> controllers = new SparseArray<>();
    /**
     * Set by start once restoreWidgets returns; providers ignore update and options callbacks
     * until then.
     */
    private boolean restored;
    /**
     * Dispatches the widget id each time addController stores a controller.
     */
    public Signal<Integer> widgetIdEvents = new Signal<>();
    /**
     * Used for receiver registration, dimension lookups and AppWidgetManager; getWidgetSize uses
     * this field rather than its context argument.
     */
    private Context context;

    public WidgetHost(Context context) {
        this.context = context;
    }

    private void handleRefresh(Intent intent) {
        // -1 is the default when the extra is missing, so refresh broadcasts without a widget id
        // are ignored.
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) return;
        WidgetController controller = controllers.get(widgetId);
        // If the assertion does not throw, a missing controller is reported with the registry size
        // and the intent, and the refresh is then dropped.
        StringUtils.assertNotNull(controller, String.format("WidgetController NOT found for widgetId=%d", widgetId));
        if (controller == null) {
            DebugFlags.report("WidgetController NOT found", String.format("widgets total=%d,widgetId=%d,onIntent=%s",
                    controllers.size(),
                    widgetId,
                    intent)
            );
            return;
        }
        controller.refreshWeather();
    }

    private void addController(int widgetId, WidgetController controller) {
        // The order is store, persist, make sure the receiver exists, then notify, so a listener
        // that looks up the dispatched id finds its controller.
        controllers.put(widgetId, controller);
        persistWidgets();
        registerRefreshReceiver();
        widgetIdEvents.dispatch(widgetId);
    }

    private void registerRefreshReceiver() {
        if (refreshReceiver != null) return;
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter("yo.widget.ACTION_REFRESH");
        context.registerReceiver(refreshReceiver, filter);
        if (Logger.enabled) {
            Logger.info("WidgetHost", "registerReceiver: receiver registered");
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.enabled) {
                Logger.logFormat("WidgetHost", "onReceive: intent=%s", intent);
            }
            handleRefresh(intent);
        }
    }

    /**
     * Maps provider ids to controller classes: 1 mini, 2 nano, 3 forecast, 4 the inspector
     * ClockWidgetController, and 5 and 6 both ClockWidgetController2; any other id throws. These
     * ids line up with WidgetProviderBase.providerNames, for example 6 is "clock_small".
     */
    public WidgetController createController(Context context, int providerId, WidgetInfo widgetInfo) {
        if (providerId == 1) {
            return new MiniWidgetController(context, widgetInfo);
        }
        if (providerId == 2) {
            return new NanoWidgetController(context, widgetInfo);
        }
        if (providerId == 3) {
            return new ForecastWidgetController(context, widgetInfo);
        }
        if (providerId == 4) {
            return new ClockWidgetController(context, widgetInfo);
        }
        if (providerId == 5 || providerId == 6) {
            return new ClockWidgetController2(context, widgetInfo);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Scans the registry in ascending widget id order and returns the first controller whose
     * location id is exactly "#home", or null. It dereferences each entry's WidgetInfo and
     * location without null checks.
     */
    public WidgetController findHomeController() {
        int length = controllers.size();
        for (int i = 0; i < length; i++) {
            WidgetController controller = controllers.get(controllers.keyAt(i));
            if ("#home".equals(controller.getWidgetInfo().getLocation().getId())) {
                return controller;
            }
        }
        return null;
    }

    /**
     * The first of the app's widgets, null when there is none.
     */
    public WidgetController findFirstWidget() {
        // getControllers skips null slots and lists by ascending widget id, so this is the
        // controller with the smallest id.
        List<WidgetController> list = getControllers();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The widgets' controllers (getControllers). */
    public List<WidgetController> currentWidget() {
        return getControllers();
    }

    /** Saves the widgets (persistWidgets). */
    public void save() {
        persistWidgets();
    }

    public List<WidgetController> getControllers() {
        // Builds a new list on each call, so callers can change it without touching the registry.
        List<WidgetController> result = new ArrayList<>();
        for (int i = 0; i < controllers.size(); i++) {
            int key = controllers.keyAt(i);
            WidgetController widgetController = controllers.get(key);
            if (widgetController != null) {
                result.add(widgetController);
            }
        }
        return result;
    }

    /**
     * Returns fixed sizes for each provider id. The widths for ids 1, 4, 5 and 6 come from
     * dimension resources resolved to pixels with the host's own context, while ids 2 and 3 and
     * every height are literals. Unknown ids throw, as in createController.
     */
    public WidgetSize getWidgetSize(Context context, int providerId) {
        if (providerId == 1) {
            int widthPx = DisplayUtils.getPixelSize(this.context, R.dimen.mini_widget_min_width);
            return new WidgetSize(widthPx,  68, widthPx, 68);
        }
        if (providerId == 2) {
            return new WidgetSize(58, 68, 58, 68);
        }
        if (providerId == 3) {
            return new WidgetSize(304, 153, 304, 153);
        }
        if (providerId == 4) {
            int widthPx = DisplayUtils.getPixelSize(this.context, R.dimen.inspector_widget_min_width);
            return new WidgetSize(widthPx, 145, widthPx, 145);
        }
        if (providerId == 5) {
            int widthPx = DisplayUtils.getPixelSize(this.context, R.dimen.clock_widget_min_width);
            return new WidgetSize(widthPx, 145, widthPx, 145);
        }
        if (providerId == 6) {
            int widthPx = DisplayUtils.getPixelSize(this.context, R.dimen.small_clock_widget_min_width);
            return new WidgetSize(widthPx, 58, widthPx, 58);
        }

        throw new RuntimeException("Unexpected widget provider id: " + providerId);
    }

    /**
     * Finishes configuring one widget. It writes the location and controls flag into the persisted
     * settings and flushes them, then reselects the location on every other live controller. Last,
     * it reselects on this widget's controller, or builds and starts one if none exists.
     */
    public void finishConfig(int providerId, int widgetId, String locationId, boolean showControls) {
        if (Logger.enabled) {
            Logger.debug("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        // An id that is empty after LocationId.stripGn is rejected before any state changes.
        if ("".equals(LocationId.stripGn(locationId))) {
            throw new IllegalArgumentException("locationId is an empty string");
        }

        HostModel model = YoHost.getInstance().getModel();
        WidgetSettings settings = model.getWidgetSettings();
        WidgetInfo widgetInfo = settings.findWidget(widgetId);
        // A widget not yet in the settings is added with the given provider and location; an entry
        // that already exists keeps its provider id.
        if (widgetInfo == null) {
            widgetInfo = new WidgetInfo(widgetId, providerId, locationId);
            settings.addWidget(widgetInfo);
        }
        widgetInfo.locationId = locationId;
        widgetInfo.setShowControls(showControls);
        YoModel.options.invalidate();
        // markDirty comes before flushChanges so that the edits to widgetInfo above are part of
        // the flush.
        settings.markDirty();
        settings.flushChanges();
        int length = controllers.size();
        for (int i = 0; i < length; i++) {
            int key = controllers.keyAt(i);
            // The configured widget is skipped here and handled after the loop, because it may not
            // have a controller yet.
            if (key == widgetId) continue;
            WidgetController widgetController = controllers.get(key);
            if (!widgetController.isDisposed()) {
                widgetController.selectLocation();
            }
        }
        WidgetController widgetController = controllers.get(widgetId);
        if (widgetController != null) {
            widgetController.selectLocation();
        } else {
            // When there is no controller yet, location info for the resolved id is required. If
            // it is missing, the settings change stays saved, but no controller is created and the
            // ids go to the crash reporter with an exception.
            String resolvedId = model.getLocationManager().resolveId(locationId);
            if (LocationInfoCollection.getOrNull(resolvedId) == null) {
                CrashReporter.setStringKey("locationId", locationId);
                CrashReporter.setStringKey("resolvedId", resolvedId);
                CrashReporter.recordException(new IllegalStateException("locationInfo missing"));
                return;
            }
            // Built with the application context, not the host's field, then registered before it
            // is started.
            widgetController = createController(AppContext.get().getContext(), providerId, widgetInfo);
            addController(widgetId, widgetController);
            widgetController.start();
        }
    }

    /**
     * Reselects the location on every controller that is not disposed; unlike finishConfig, it
     * skips no id.
     */
    public void updateWidgets() {
        int length = controllers.size();
        for (int i = 0; i < length; i++) {
            int key = controllers.keyAt(i);
            WidgetController w = controllers.get(key);
            if (!w.isDisposed()) {
                w.selectLocation();
            }
        }
    }

    public void start() {
        // restored becomes true only if restoreWidgets returns normally; if it throws because the
        // model is not loaded, the flag stays false and providers keep ignoring updates.
        restoreWidgets();
        restored = true;
    }

    /**
     * Starts each controller that is not yet started and leaves running ones alone.
     */
    public void resume() {
        int length = controllers.size();
        for (int i = 0; i < length; i++) {
            int key = controllers.keyAt(i);
            WidgetController w = controllers.get(key);
            if (!w.isStarted()) {
                w.start();
            }
        }
    }

    private void restoreWidgets() {
        // The repository refresh runs before the load check, so it still happens when this method
        // then throws.
        AppContext.get().getRepository().refresh();

        HostModel model = YoHost.getInstance().getModel();
        if (!YoHost.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        WidgetSettings widgetConfig = model.getWidgetSettings();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        List<WidgetInfo> widgets = widgetConfig.getWidgets();
        if (Logger.enabled) {
            Logger.debug("Restoring widets, size=" + widgets.size());
        }
        Map<String, String> params = new HashMap<>();
        // widgets_have logs "true" or "false", and the icon set is logged only when at least one
        // widget is stored. The one params map is reused, so each event overwrites "value".
        boolean have = widgets.size() != 0;
        params.put("value", Boolean.toString(have));
        Analytics2.logEvent("widgets_have", params);
        if (have) {
            params.put("value", widgetConfig.getIconSet());
            Analytics2.logEvent("widgets_icon_set", params);
        }
        // Widgets the launcher no longer knows about are purged after the loop
        ArrayList<Integer> orphanIds = new ArrayList<>();
        int length1 = widgets.size();
        for (int i = 0; i < length1; i++) {
            WidgetInfo widgetInfo = widgets.get(i);

            String resolvedId = locationManager.resolveId(widgetInfo.locationId);
            // When location info is missing, the ids are recorded, a download is scheduled for the
            // resolved id and the widget is skipped. It stays in the settings and is not purged.
            if (LocationInfoCollection.getOrNull(resolvedId) == null) {
                CrashReporter.setStringKey("locationId", widgetInfo.locationId);
                CrashReporter.setStringKey("resolvedId", resolvedId);
                CrashReporter.recordException(new IllegalStateException("location info missing, skipped, loading info..."));
                DownloadLocationInfoWorker.scheduleDownload(resolvedId, "WidgetHost");
                continue;
            }

            // -1 marks a widget with no provider; such a widget is neither logged, checked for
            // binding nor purged.
            if (widgetInfo.providerId == -1) {
                continue;
            }

            {
                String name;
                String[] names = WidgetProviderBase.providerNames;
                // Provider ids at or above the array length log as "?"; with the seven names, id 7
                // gives "?" and id 3 gives "forecast".
                if (widgetInfo.providerId < names.length) {
                    name = names[widgetInfo.providerId];
                } else {
                    name = "?";
                }
                params.put("value", name);
                Analytics2.logEvent("widgets_provider", params);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetInfo.infoId);
            // bound is false when the launcher returns no provider info for this id.
            boolean bound = appWidgetInfo != null;

            if (Logger.enabled) {
                Logger.debug(
                        "restore widget, id=" + widgetInfo.infoId
                                + ", bound=" + bound
                                + ", providerId=" + widgetInfo.providerId);
            }
            if (!bound) {
                orphanIds.add(widgetInfo.infoId);
                continue;
            }

            // Only ids without a controller get one. createWidget returns null if a controller
            // already exists, the provider is -1 or location info is missing, and then nothing is
            // started.
            WidgetController controller = getController(widgetInfo.infoId);
            if (controller == null) {

                AppContext appContext = AppContext.get();

                controller = createWidget(appContext.getContext(), widgetInfo.providerId, widgetInfo.infoId);
                if (controller != null) {
                    controller.start();
                }
            }
        }

        int length2 = orphanIds.size();
        for (int i = 0; i < length2; i++) {
            int widgetId = orphanIds.get(i);
            widgetConfig.removeWidget(widgetId);
            Logger.debug("widget purged, id=" + widgetId);
        }

        // The settings are flushed only when something was purged.
        if (orphanIds.isEmpty()) return;
        widgetConfig.flushChanges();
    }

    /**
     * Mirrors addController, except that it does not dispatch widgetIdEvents.
     */
    public void removeController(int widgetId) {
        controllers.remove(widgetId);
        persistWidgets();
        registerRefreshReceiver();
    }

    public void persistWidgets() {
    }

    /**
     * Builds and registers a controller for a launcher widget id without starting it. It returns
     * null when providerId is -1, when a controller already exists for the id, or when location
     * info for the resolved location is missing, in which case a download is scheduled. A widget
     * absent from the settings is added with location "#home" before the location check, so that
     * entry stays even when null is returned.
     */
    public WidgetController createWidget(Context context, int providerId, int widgetId) {
        if (Logger.enabled) {
            Logger.debug("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            Logger.warn("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        }
        WidgetController widgetController = controllers.get(widgetId);
        if (widgetController != null) {
            Logger.warn(
                    "WidgetHost.widgetCreated(), widgetController already exists"
                            + ", widgetId=" + widgetId + ", skipped");
            return null;
        }
        HostModel model = YoHost.getInstance().getModel();
        WidgetSettings settings = model.getWidgetSettings();
        WidgetInfo widgetInfo = settings.findWidget(widgetId);
        if (widgetInfo == null) {
            widgetInfo = new WidgetInfo(widgetId, providerId, "#home");
            settings.addWidget(widgetInfo);
        }

        LocationManager locationManager = model.getLocationManager();
        String resolvedId = locationManager.resolveId(widgetInfo.locationId);
        if (LocationInfoCollection.getOrNull(resolvedId) == null) {
            CrashReporter.setStringKey("resolvedId", resolvedId);
            CrashReporter.recordException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
            DownloadLocationInfoWorker.scheduleDownload(resolvedId, "WidgetHost");
            return null;
        }

        widgetController = createController(context, providerId, widgetInfo);
        addController(widgetId, widgetController);
        return widgetController;
    }

    /**
     * Null when no controller is registered for the id.
     */
    public WidgetController getController(int infoId) {
        return controllers.get(infoId);
    }

    public boolean isRestored() {
        return restored;
    }
}
