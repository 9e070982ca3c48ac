package widgetview;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.common.AppContext;
import app.host.LocationIdEvent;
import app.host.YoHost;
import app.widget2.RemoteViewsHelper;
import hh.WidgetBackgroundHelper;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import widget.AlarmIntentFactory;
import widget.ForecastIntentFactory;
import widget.RemoteViewsUpdater;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

/**
 * Builds the forecast widget's views (and the forecast strip of the small clock widget) from the
 * location's forecast: a title row with the location, its temperature and icon, then one cell a
 * day (weekday, icon, highest and lowest temperature), as many as fit the width. A tap on a day
 * selects it (an update broadcast carrying extra_item_id), a tap on the selected day or the title
 * opens the app at that time.
 */
public class ForecastController {
    private static final long HOUR_MS = 3600000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    /**
     * Asks the owner to build and push the views again.
     */
    public final Signal<Event> onUpdateRequest = new Signal<>();
    public boolean showTitle = true;
    public boolean showButtons = true;
    /**
     * The strip sits inside another widget, which draws the background.
     */
    public boolean embedded;

    private final Context context;
    private final MomentModel momentModel;
    private ClockWidgetState state;
    private WidgetInfo data;
    private AlarmIntentFactory alarmIntentFactory;
    private ForecastIntentFactory forecastIntentFactory;
    private RemoteViewsUpdater viewsUpdater;
    private int width;
    private int height;
    private int appWidgetId;
    private int selectedDay;
    private boolean interactive = true;
    private boolean translucent;
    private boolean refreshing;

    public ForecastController(MomentModel momentModel) {
        this.momentModel = momentModel;
        context = AppContext.getInstance().getContext();
    }

    /**
     * One day of the forecast, in the location's local time.
     */
    private static class Day {
        final long localDay;
        final long gmt;
        float min = Float.NaN;
        float max = Float.NaN;
        MomentWeather weather;
        long noonDistance = Long.MAX_VALUE;

        Day(long localDay, long gmt) {
            this.localDay = localDay;
            this.gmt = gmt;
        }
    }

    private List<Day> collectDays() {
        Location location = momentModel.location;
        LocationInfo info = location.getInfo();
        long offsetMs = info == null ? 0 : (long) (info.getTimeZone() * HOUR_MS);
        List<Day> days = new ArrayList<>();
        Day day = null;
        for (WeatherInterval interval : location.weather.forecast.getForecastIntervals()) {
            long local = interval.getStart() + offsetMs;
            long localDay = Math.floorDiv(local, DAY_MS);
            if (day == null || day.localDay != localDay) {
                day = new Day(localDay, interval.getStart());
                days.add(day);
            }
            float t = interval.weather.temperature.getValue();
            if (!Float.isNaN(t)) {
                day.min = Float.isNaN(day.min) ? t : Math.min(day.min, t);
                day.max = Float.isNaN(day.max) ? t : Math.max(day.max, t);
            }
            // The day's icon is the weather nearest its local noon.
            long noonDistance = Math.abs(Math.floorMod(local, DAY_MS) - 12 * HOUR_MS);
            if (noonDistance < day.noonDistance) {
                day.noonDistance = noonDistance;
                day.weather = interval.weather;
            }
        }
        return days;
    }

    private boolean isDeviceTheme() {
        return state != null && state.theme == WidgetSettings.Theme.THEME_DEVICE;
    }

    private void setText(RemoteViews views, int id, String text, int alpha) {
        views.setTextViewText(id, text);
        if (state != null && !isDeviceTheme()) {
            views.setTextColor(id, (alpha << 24) | (state.textColor & 0xffffff));
        }
    }

    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_layout);
        // A translucent widget fades its background and text alike.
        int alpha = translucent ? 51 : 255;
        if (embedded || isDeviceTheme() || state == null) {
            RemoteViewsHelper.setVisible(views, R.id.widget_background, false);
        } else {
            views.setImageViewResource(R.id.widget_background, state.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);
            RemoteViewsHelper.setOpaqueColorFilter(views, R.id.widget_background, state.backgroundColor);
            RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, Math.round(state.backgroundAlpha * alpha));
        }
        String iconSet = state == null ? null : state.iconSetName;
        LocationInfo info = momentModel.location.getInfo();
        RemoteViewsHelper.setVisible(views, R.id.title_container, showTitle);
        if (showTitle) {
            setText(views, R.id.location_name, info == null ? "" : info.formatTitle(), alpha);
            MomentWeather weather = momentModel.weather;
            setText(views, R.id.temperature, WeatherUtil.formatTemperature(weather, false, false), alpha);
            WidgetBackgroundHelper.setWeatherIcon(views, R.id.weather_icon, iconSet, momentModel);
            if (interactive && forecastIntentFactory != null && info != null) {
                views.setOnClickPendingIntent(R.id.title_container, forecastIntentFactory.createPendingIntent(appWidgetId, true, info, 0L));
            }
        }
        boolean buttons = showButtons && (data == null || data.getShowControls());
        RemoteViewsHelper.setVisible(views, R.id.buttons_container, buttons);
        RemoteViewsHelper.setVisible(views, R.id.btn_configuration, buttons && (state == null || !state.configButtonHidden));

        views.removeAllViews(R.id.forecast);
        List<Day> days = collectDays();
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        int count = Math.min(days.size(), Math.max(1, width / cellWidth));
        if (selectedDay >= count) selectedDay = 0;
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        weekday.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < count; i++) {
            Day day = days.get(i);
            RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.notification_forecast_item);
            // The selected day stands out in full colour, the others are dimmed.
            int cellAlpha = i == selectedDay ? alpha : alpha * 5 / 8;
            setText(cell, R.id.title, weekday.format(new Date(day.localDay * DAY_MS)), cellAlpha);
            String range = Float.isNaN(day.max) ? "?" : WeatherUtil.formatTemperature(day.max, false, false) + "/" + WeatherUtil.formatTemperature(day.min, false, false);
            setText(cell, R.id.temperature, range, cellAlpha);
            WidgetBackgroundHelper.setWeatherIcon(cell, R.id.weather_icon, iconSet, day.weather, false);
            if (interactive && alarmIntentFactory != null && info != null) {
                boolean open = i == selectedDay;
                PendingIntent intent = alarmIntentFactory.createPendingIntent(i, open, info, i == 0 ? 0L : day.gmt);
                cell.setOnClickPendingIntent(R.id.root, intent);
            }
            views.addView(R.id.forecast, cell);
        }
        // The owner adds the refresh state and the button clicks; without one, the refresh
        // button only dims while a refresh runs.
        if (viewsUpdater != null) {
            viewsUpdater.updateViews(views);
        } else {
            RemoteViewsHelper.setImageAlpha(views, R.id.btn_refresh, refreshing ? 96 : 255);
        }
        return views;
    }

    /**
     * A day tap comes back as an update broadcast carrying the day's index.
     */
    public boolean handleIntent(Intent intent) {
        int itemId = intent.getIntExtra("extra_item_id", -1);
        if (itemId < 0) return false;
        setSelectedDay(itemId);
        // Kept by the selection controller, so the next build of the widget shows the same day.
        if (state != null) {
            YoHost.getInstance().getWidgetSelectionController().selectDay(state.widgetId, momentModel.location.getId(), itemId);
        }
        onUpdateRequest.dispatch(null);
        return true;
    }

    public void onLocationEvent(LocationIdEvent event) {
        onUpdateRequest.dispatch(null);
    }

    /**
     * Tall enough for big cells: the owner colours the whole widget after the forecast.
     */
    public boolean isBigLayout() {
        return height >= 2 * getMinHeight();
    }

    public int getMinHeight() {
        return context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
    }

    public void dispose() {
        onUpdateRequest.removeAll();
    }

    public void setClockState(ClockWidgetState state) {
        this.state = state;
    }

    public void setData(WidgetInfo data) {
        this.data = data;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAppWidgetId(int id) {
        appWidgetId = id;
    }

    public void setAlarmIntentFactory(AlarmIntentFactory factory) {
        alarmIntentFactory = factory;
    }

    public void setForecastIntentFactory(ForecastIntentFactory factory) {
        forecastIntentFactory = factory;
    }

    public void setViewsUpdater(RemoteViewsUpdater updater) {
        viewsUpdater = updater;
    }

    public void setSelectedDay(int day) {
        selectedDay = day;
    }

    public void setRefreshing(boolean value) {
        refreshing = value;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public void setTranslucent(boolean value) {
        translucent = value;
    }
}
