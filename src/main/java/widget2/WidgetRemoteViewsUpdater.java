package widget2;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import app.host.YoHost;
import app.state.Devices;
import rs.lib.mp.event.EventListener;
import yo.widget.WidgetController;

/**
 * Keeps the last remote views a widget controller built and, while started, hands them to the
 * widget manager again when the screen turns on, since some devices drop widget updates while it
 * is off.
 */
public class WidgetRemoteViewsUpdater {
    private final WidgetController controller;
    private RemoteViews views;
    private boolean started;

    private final EventListener<Object> screenOnListener = (e) -> update();

    public WidgetRemoteViewsUpdater(WidgetController controller) {
        this.controller = controller;
    }

    public void bind(RemoteViews views) {
        this.views = views;
    }

    public void start() {
        if (started || !Devices.refreshOnScreenOn) return;
        started = true;
        YoHost.getInstance().screenOnSignal.add(screenOnListener);
    }

    public void dispose() {
        if (started) YoHost.getInstance().screenOnSignal.remove(screenOnListener);
        started = false;
        views = null;
    }

    private void update() {
        if (views == null) return;
        AppWidgetManager.getInstance(controller.getContext()).updateAppWidget(controller.getWidgetId(), views);
    }
}
