package viewbuilder;

import android.widget.RemoteViews;

import widgetview.WidgetBuilder;
import yo.app.R;

/**
 * The small clock widget with room below it: the clock's own views, and under them the forecast
 * strip when there is one, on one background.
 */
public class ExtendedRemoteViewsBuilder extends WidgetBuilder {
    private WidgetBuilder clockBuilder;
    private RemoteViews forecastViews;

    public void setClockBuilder(WidgetBuilder builder) {
        clockBuilder = builder;
    }

    public void setForecastViews(RemoteViews views) {
        forecastViews = views;
    }

    @Override
    public RemoteViews build() {
        RemoteViews views = createViews();
        // The clock builder gives no views when the location is unknown.
        if (clockBuilder != null) {
            views.addView(R.id.clock_container, clockBuilder.build());
        }
        if (forecastViews != null) {
            views.addView(R.id.forecast_container, forecastViews);
        }
        return views;
    }
}
