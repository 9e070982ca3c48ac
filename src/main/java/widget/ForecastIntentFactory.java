package widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

/**
 * Has the same signature as AlarmIntentFactory. ForecastWidgetController backs it with
 * createDailyIntent.
 */
public interface ForecastIntentFactory {
    PendingIntent createPendingIntent(int widgetId, boolean live, LocationInfo weatherDay, long millis);
}
