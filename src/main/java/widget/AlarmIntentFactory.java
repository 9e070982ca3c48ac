package widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Callback that builds a PendingIntent from a widget id, live flag, location and time.
 * ForecastWidgetController backs it with createAlarmIntent.
 */
public interface AlarmIntentFactory {
    PendingIntent createPendingIntent(int widgetId, boolean live, LocationInfo weatherDay, long millis);
}
