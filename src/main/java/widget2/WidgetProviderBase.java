/*
 * Base AppWidgetProvider that defers each launcher callback (update, delete, options change and
 * every received intent) until YoHost has loaded its model, then routes it to the shared
 * WidgetHost. Updates and options changes are dropped until the host has restored its widgets.
 * Updates create missing controllers and start or refresh them. Deletions tear controllers down
 * and remove them from the persisted settings. Other intents go to the widget's controller once
 * its location info is confirmed. Each subclass fixes the provider id it passes to the
 * constructor.
 */
package widget2;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.common.AppContext;
import app.log.Logger;
import app.diagnostics.CrashReporter;
import app.host.YoHost;
import yo.host.worker.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

public class WidgetProviderBase extends AppWidgetProvider {

    /**
     * Selects the controller class in WidgetHost.createController when createWidget builds a new
     * controller; set once by the subclass constructor.
     */
    protected int providerId;

    /**
     * Indexed by provider id: 0 is "empty" and 1 to 6 match WidgetHost's provider ids, so for
     * example id 4 logs as "inspector".
     */
    public static String[] providerNames = {
            "empty",
            "mini",
            "nano",
            "forecast",
            "inspector",
            "clock",
            "clock_small"};

    protected WidgetProviderBase(int providerId) {
        if (Logger.enabled) {
            Logger.debug("WidgetProvider(), providerId=" + providerId);
        }
        this.providerId = providerId;
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int appWidgetId,
            final Bundle newOptions) {
        YoHost.getInstance().loadModel(() -> runOptionsChanged(context, appWidgetManager, appWidgetId, newOptions));
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        YoHost.getInstance().loadModel(() -> runDeleted(context, appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        // do nothing
    }

    @Override
    public void onEnabled(Context context) {
        // do nothing
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.enabled) {
            Logger.logFormat("WidgetProvider", "onReceive: %s", intent);
        }
        // super.onReceive dispatches standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks, each of which defers itself, and dispatchReceive also receives the same
        // intent after the model loads.
        super.onReceive(context, intent);
        YoHost.getInstance().loadModel(() -> runReceive(context, intent));
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        YoHost.getInstance().loadModel(() -> runUpdate(context, appWidgetManager, appWidgetIds));
    }

    private void dispatchReceive(Context context, Intent intent) {
        WidgetHost host = YoHost.getInstance().getSettings();
        int widgetId;
        Bundle extras = intent.getExtras();
        // Intents without extras are ignored; a missing EXTRA_APPWIDGET_ID reads as 0, because
        // Bundle.getInt defaults to 0.
        if (extras == null) return;
        widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

        // The remove action, matched without regard to case, goes through onDeleted, which waits
        // for the model again before handleDeleted runs.
        if ("yo.widget.ACTION_REMOVE_WIDGET".equalsIgnoreCase(intent.getAction())) {
            onDeleted(context, new int[]{widgetId});
            return;
        }

        WidgetController w = host.getController(widgetId);
        Logger.debug("WidgetProvider.onReceiveAfterHostReady(), widgetId=" + widgetId + ", widgetController=" + w);
        if (w == null) return;

        String resolvedId = w.getWidgetInfo().getLocation().getResolvedId();
        // Location info for the controller's resolved id must be present; otherwise a download is
        // scheduled and the intent is dropped, not queued.
        if (LocationInfoCollection.getOrNull(resolvedId) == null) {
            CrashReporter.setStringKey("resolvedId", resolvedId);
            CrashReporter.recordException(new IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"));
            DownloadLocationInfoWorker.scheduleDownload(resolvedId, "WidgetProvider");
            return;
        }

        w.handleIntent(intent);
    }

    public void handleOptionsChanged(
            final Context context,
            final AppWidgetManager appWidgetManager,
            final int appWidgetId,
            final Bundle newOptions) {
        WidgetHost host = YoHost.getInstance().getSettings();
        // Options changes that arrive before restore are dropped; the min and max sizes are read
        // only for the log, and the controller receives the whole bundle.
        if (!host.isRestored()) return;
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (Logger.enabled) {
            Logger.debug("onAppWidgetOptionsChanged(), minWidth=" + minWidth + ", maxWidth=" + maxWidth
                    + ", minHeight=" + minHeight + ", maxHeight=" + maxHeight + ", density=" + dm.density);
        }
        WidgetController w = host.getController(appWidgetId);
        if (w != null) w.onAppWidgetOptionsChanged(newOptions);
    }

    public void handleDeleted(Context context, int[] appWidgetIds) {
        if (Logger.enabled) Logger.debug("WidgetProvider.onDeleted()");
        WidgetSettings widgetSettings = YoHost.getInstance().getModel().getWidgetSettings();
        int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            if (Logger.enabled) Logger.debug("widget deleted, id=" + appWidgetIds[i]);
            WidgetHost host = YoHost.getInstance().getSettings();
            WidgetController widgetController = host.getController(appWidgetIds[i]);
            // A missing controller skips only that id; later ids are still deleted, and the
            // registry is flushed.
            if (widgetController == null) {
                Logger.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + appWidgetIds[i] + ", skipped");
                continue;
            }
            // For each id, the steps run in order: unregister it from the host, dispose the
            // controller, remove its settings entry, and remove it as an orientation listener if
            // it is one.
            host.removeController(appWidgetIds[i]);
            widgetController.dispose();
            widgetSettings.removeWidget(appWidgetIds[i]);
            if (widgetController instanceof YoHost.OrientationListener) {
                YoHost.getInstance().removeOrientationListener((YoHost.OrientationListener) widgetController);
            }
        }
        // One flush and one options invalidation cover every id in the batch.
        widgetSettings.flushChanges();
        YoModel.options.invalidate();
    }

    public void handleUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHost host = YoHost.getInstance().getSettings();
        // Updates that arrive before restore are ignored; restoreWidgets creates and starts
        // controllers for bound widgets by itself.
        if (!host.isRestored()) return;

        if (Logger.enabled)
            Logger.debug("WidgetProvider.onUpdateAfterHostReady(), Host=" + YoHost.getInstance()
                    + ", appWidgetIds.length=" + appWidgetIds.length);
        int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            int widgetId = appWidgetIds[i];
            WidgetController w = host.getController(widgetId);
            if (w == null) {
                // Missing controllers come from createWidget with this provider's id, which also
                // adds a settings entry when none exists.
                w = host.createWidget(AppContext.get().getContext(), providerId, widgetId);
                // A null from createWidget skips only that id; the remaining ids are still started
                // and the registry is flushed.
                if (w == null) {
                    Logger.debug("widgetController is null, skipped");
                    continue;
                }
            }
            // A controller that is already running only refreshes its views; a new one is started.
            if (w.isStarted()) w.refreshViews();
            else {
                w.start();
                if (Logger.enabled)
                    Logger.debug("WidgetProvider.onUpdate(), widgetId=" + widgetId);
            }
        }
        // The flush persists the settings entries that createWidget may have added.
        YoHost.getInstance().getModel().getWidgetSettings().flushChanges();
    }

    /**
     * The run methods are the deferred bodies that the loadModel lambdas call, and each one
     * forwards to its matching handler or to dispatchReceive.
     */
    private void runOptionsChanged(final Context context,
                                   final AppWidgetManager appWidgetManager,
                                   final int appWidgetId,
                                   final Bundle newOptions) {
        handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    private void runDeleted(Context context, int[] appWidgetIds) {
        handleDeleted(context, appWidgetIds);
    }

    private void runReceive(Context context, Intent intent) {
        dispatchReceive(context, intent);
    }

    private void runUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        handleUpdate(context, appWidgetManager, appWidgetIds);
    }
}
