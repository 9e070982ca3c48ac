/*
 * Builds the RemoteViews content of a small clock widget from a MomentModel: time or time-zone
 * text, date, location title, temperature, weather icon, background and click intents. The owner
 * calls setState and setSize before buildRemoteViews, which returns null when the location has no
 * LocationInfo. When timersEnabled is set, createTimers and then start run two TickSchedulers: one
 * is re-armed just after each minute boundary and one just after each day boundary, and each tick
 * fires tickSignal. Without it, the builder gets a ForecastWidgetBinder binding, an offset text
 * and a date pattern instead of literal time and date.
 */
package clockwidget;

import app.sound.DateFormatter;
import app.sound.TimeFormat;
import app.sound.TimeServices;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import binding.ForecastWidgetBinder;

import app.common.AppContext;
import app.log.Logger;

import app.display.DisplayUtils;
import app.display.DisplayUtils2;
import util.IntentUtils;
import util.PendingIntentFactory;

import forecast.ForecastLayouts;

import app.host.YoHost;

import app.locale.DateNames;
import app.locale.Localizer;

import icons.WeatherIconBinder;

import rs.lib.mp.time.Moment;

import app.common.DebugFlags;

import text.StringUtils;

import viewbuilder.SmallRemoteViewsBuilder;

import widgetview.WidgetBuilder;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetSettings;

import widget2.PendingIntentBuilder;

public class ClockSmallViewController {
    private widgetview.ClockWidgetState state;
    /**
     * Both schedulers are created only by createTimers when timersEnabled is set; start and
     * dispose touch them only under the same flag.
     */
    private TickScheduler clockTimer;
    private TickScheduler dateTimer;
    /**
     * When true, alpha 51 of 255 is applied and no click intents are attached.
     */
    private boolean translucent;
    /**
     * Optional; when set, it is built into a fresh PendingIntent on each interactive build, and
     * the same holds for rightAction.
     */
    private PendingIntentBuilder leftAction;
    private PendingIntentBuilder rightAction;
    /**
     * Pixel size stored by setSize; isLargeHeight and the binder read these fields.
     */
    private int width;
    private int height;
    /**
     * When non-null, this replaces both the state's background and the selection highlight.
     */
    public ForecastLayouts.ForecastColors colorScheme;
    private boolean interactive;
    /**
     * In debug builds this becomes the identity-based toString, which differs per instance.
     */
    public String tag = "ClockSmallViewController";
    public rs.lib.mp.event.Signal<Object> tickSignal = new rs.lib.mp.event.Signal<>();
    /**
     * Holds a drawable resource id: a positive value replaces the default background drawable, and
     * 0 keeps the default.
     */
    public int backgroundColor = 0;
    /**
     * Final and set in the constructor. It decides timer creation, scheduling and disposal, and
     * whether literal time and date text are built.
     */
    private final boolean timersEnabled;
    private Context context;
    private final MomentModel momentModel;
    private final Moment moment;
    private final Location location;

    /**
     * Moment and location are cached here, while the weather is read from momentModel on every
     * build.
     */
    public ClockSmallViewController(MomentModel model) {
        this.timersEnabled = false;
        this.context = AppContext.getInstance().getContext();
        if (DebugFlags.isDebug) {
            this.tag = this.toString();
        }
        this.momentModel = model;
        this.moment = model.moment;
        this.location = model.location;
    }

    /**
     * Returns a locale-ordered pattern of abbreviated weekday, full month name and two-digit day,
     * not formatted text.
     */
    private String formatDate() {
        return "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd");
    }

    /**
     * The large layout needs at least 72 dp of height and a dp width that reaches the threshold;
     * for example, a 40 dp button shrinks the threshold to 260 dp. Width comes from the field, not
     * a parameter.
     */
    private boolean isLargeHeight(int newHeight) {
        int wMap;
        if (newHeight < DisplayUtils.dpToPx(context, 72)) {
            return false;
        }
        if (state.configButtonHidden) {
            wMap = 300;
        } else {
            // With the config button shown, its touch width is subtracted from 300 before
            // comparing with the dp width. The subtracted value is converted to dp.
            wMap = 300 - Math.round(context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) / context.getResources().getDisplayMetrics().density);
        }
        return DisplayUtils.pxToDp(context, width) >= wMap;
    }

    /**
     * Skips formatting entirely when Logger.enabled is false.
     */
    private void log(String message, Object... args) {
        if (Logger.enabled) {
            Logger.logFormat(tag, message, args);
        }
    }

    /**
     * The next interval is re-armed before listeners run, so each tick aims at the following
     * minute.
     */
    private void onClockTick() {
        log("onClockControllerTick");
        updateClockTimer();
        tickSignal.dispatch(null);
    }

    private void onDateTick() {
        log("onDateControllerTick");
        updateDateTimer();
        tickSignal.dispatch(null);
    }

    private int getWeatherIconOffset(MomentWeather w, boolean isNight) {
        return new WeatherIconPicker().pickNativeIconOffset(w, isNight);
    }

    // Schedules the next tick shortly after the start of the next minute.
    private void updateClockTimer() {
        // For a moment that is not live, the scheduler's current interval is left unchanged.
        if (!moment.isLive()) {
            return;
        }
        long epochMillis = moment.getLocalTime();
        long millis = (1000 - epochMillis % 1000) + 100;
        long currentSecond = TimeFormat.getSeconds(epochMillis);
        // Example: local time 12.345 s into a minute gives 755 ms to the next second plus 100,
        // then 47 whole seconds, so 47755 ms lands at 60.1 s.
        long millis2 = ((60 - currentSecond) - 1) * 1000 + millis;
        log("updateClockTimerInterval: next tick after %d", Long.valueOf(millis2));
        clockTimer.setInterval(millis2);
    }

    // Schedules the next tick shortly after the start of the next day.
    private void updateDateTimer() {
        if (!moment.isLive()) {
            return;
        }
        long epochMillis = moment.getLocalTime();
        // The remainder modulo DAY_MS is the time into the day; at 18:00 the next tick comes after
        // 6 h plus 100 ms.
        long timeOfDay = epochMillis % TimeFormat.DAY_MS;
        long interval = (TimeFormat.DAY_MS - timeOfDay) + 100;
        log("updateDateTimerInterval: next tick after %d", Long.valueOf(interval));
        dateTimer.setInterval(interval);
    }

    /**
     * Listeners are always cleared; the timers are stopped and nulled only when timersEnabled is
     * set.
     */
    public void dispose() {
        log("dispose");
        tickSignal.removeAll();
        if (timersEnabled) {
            clockTimer.stop();
            clockTimer = null;
        }
        if (timersEnabled) {
            dateTimer.stop();
            dateTimer = null;
        }
    }

    /**
     * Layout precedence: device theme beats bold, and a large height switches to the _58 variants
     * with the same precedence. The method reads state, width, height, colorScheme and
     * backgroundColor.
     */
    public WidgetBuilder buildRemoteViews() {
        SmallRemoteViewsBuilder builder = new SmallRemoteViewsBuilder();
        builder.setDeviceTheme(state.theme == WidgetSettings.Theme.THEME_DEVICE);
        int layout = state.boldFont ? R.layout.clock_small_widget_layout_bold : R.layout.clock_small_widget_layout;
        if (state.theme == WidgetSettings.Theme.THEME_DEVICE) {
            layout = R.layout.clock_small_widget_layout_device_theme;
        }
        boolean bigHeight = isLargeHeight(height);
        if (bigHeight) {
            layout = state.boldFont ? R.layout.clock_small_widget_layout_58_bold : R.layout.clock_small_widget_layout_58;
            if (state.theme == WidgetSettings.Theme.THEME_DEVICE) {
                layout = R.layout.clock_small_widget_layout_58_device_theme;
            }
        }
        builder.setLayout(layout);
        int resource = state.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        int color = state.backgroundColor;
        float alpha = state.backgroundAlpha;
        // A positive field value wins over the rounded or square default drawable.
        builder.backgroundResId = this.backgroundColor > 0 ? this.backgroundColor : resource;
        String locationId = this.location.getResolvedId();
        String widgetSelectedId = YoHost.getInstance().getWidgetSelectionController().getSelectedLocationId();
        String homeLocationId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        // The highlight applies only to a location that is the widget-selected one and is not
        // home; colorScheme below still overrides it.
        boolean selected = StringUtils.areEqual(locationId, widgetSelectedId) && !StringUtils.areEqual(locationId, homeLocationId);
        if (selected) {
            color = -15630671;
            alpha = 0.8f;
        }
        builder.backgroundColor = color;
        builder.backgroundAlpha = alpha;
        if (colorScheme != null) {
            builder.backgroundColor = colorScheme.color;
            builder.backgroundAlpha = colorScheme.alpha;
        }
        builder.textColor = state.textColor;
        DateFormatter formatter = TimeServices.formatter();
        long epochMillis = moment.getLocalTime();
        String clock = formatter.formatTime(epochMillis, false, false);
        // A null time string becomes empty text.
        if (clock == null) {
            clock = "";
        }
        // Despite its name, this holds the AM/PM marker, and a null or empty marker hides the
        // AM/PM view.
        String date = formatter.formatAmPm(epochMillis);
        builder.setAmPmVisible(!TextUtils.isEmpty(date));
        if (this.timersEnabled) {
            builder.setTime(clock);
            builder.setAmPm(date);
            long localTime = moment.getLocalTime();
            // Day of week is shifted by one to index the day-name list, while the month value
            // indexes the month-name list as is.
            String dayName = DateNames.getLongDayNames().get(TimeFormat.getDayOfWeek(localTime) - 1);
            String dateText = "" + TimeFormat.getDayOfMonth(localTime);
            int monthIndex = TimeFormat.getMonth(localTime);
            String formattedDate = formatter.formatDate(DateNames.getLongMonthNames().get(monthIndex), dayName, dateText, Localizer.INSTANCE.getLocale());
            builder.setDate(formattedDate);
        } else {
            ForecastWidgetBinder binder = new ForecastWidgetBinder(context);
            binder.height = height;
            binder.width = width;
            binder.large = bigHeight;
            binder.configButtonHidden = state.configButtonHidden;
            binder.bind(builder);
            // The offset is in hours: the moment's zone, plus the GMT correction minutes divided
            // by 60 when the moment is not in local time. For example, 2 with 30 minutes gives
            // 2.5.
            float offset = moment.getTimeZone();
            if (!moment.isLocalTime()) {
                offset += TimeFormat.getGmtCorrectionMinutes() / 60.0f;
            }
            builder.setTimeZoneText(TimeFormat.formatOffset(offset));
            builder.setDatePattern(this.formatDate());
        }
        LocationInfo info = LocationInfoCollection.get(locationId);
        // A missing LocationInfo aborts the build with null after the work above is done, so
        // callers receive null instead of a builder.
        if (info == null) {
            Logger.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        String locationTitle = info.formatTitle();
        builder.setLocationName(locationTitle);
        MomentWeather w = momentModel.weather;
        String fullText = WeatherUtil.formatTemperature(w, false, false);
        builder.setTemperature(fullText);
        // 0 and 4 match View.VISIBLE and View.INVISIBLE; weather shows only when data exists and
        // has not expired.
        int weatherVisible = w.getHave() && !w.isExpired() ? 0 : 4;
        builder.setWeatherVisible(weatherVisible == 0);
        // The enabled flag comes from settings and is independent of the visibility computed
        // above.
        builder.setWeatherEnabled(state.weatherEnabled);
        if (weatherVisible == 0) {
            boolean isNight = momentModel.isNight();
            // The icon id is the base id plus an offset picked for the weather and for night or
            // day.
            builder.setWeatherIcon(WeatherIconBinder.getBaseIconId() + getWeatherIconOffset(w, isNight));
        }
        builder.setConfigButtonHidden(state.configButtonHidden);
        // 51 of 255 is about 20 % opacity.
        builder.setAlpha(translucent ? 51 : 255);
        // Click intents attach only when the widget is opaque and interactive.
        if (!translucent && isInteractive()) {
            PendingIntent leftPendingIntent = WidgetController.createUpdatePendingIntent(context, state.widgetId, this.location.getId(), 6);
            builder.setOpenAppIntent(leftPendingIntent);
            // The pre-increment takes a fresh request code from the shared counter for each
            // PendingIntent.
            int requestCodeDate = ++WidgetController.requestCounter;
            Intent dateIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            PendingIntent datePendingIntent = PendingIntentFactory.create(context, requestCodeDate, dateIntent, 0);
            builder.setClockIntent(datePendingIntent);
            Intent calendarIntent = new Intent("android.intent.action.VIEW");
            calendarIntent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
            // The calendar click is set only when some activity resolves the intent; otherwise
            // none is attached.
            if (IntentUtils.canResolve(context, calendarIntent)) {
                int requestCodeCalendar = ++WidgetController.requestCounter;
                PendingIntent calendarPendingIntent = PendingIntentFactory.create(context, requestCodeCalendar, calendarIntent, 0);
                builder.setCalendarIntent(calendarPendingIntent);
            }
            if (leftAction != null) {
                PendingIntent intent = leftAction.build();
                builder.setLeftIntent(intent);
            }
            if (rightAction != null) {
                PendingIntent intent2 = rightAction.build();
                builder.setRightIntent(intent2);
            }
        }
        return builder;
    }

    /**
     * When timersEnabled is set, this replaces both schedulers with new ones, so it has to run
     * before start.
     */
    public void createTimers() {
        if (!this.timersEnabled) {
            return;
        }
        this.dateTimer = new TickScheduler();
        this.clockTimer = new TickScheduler();
    }

    /**
     * Width is stored before isLargeHeight runs because that check reads the field; the result is
     * only logged here.
     */
    public void setSize(int newWidth, int newHeight, boolean portrait) {
        width = newWidth;
        height = newHeight;
        boolean bigHeight = isLargeHeight(newHeight);
        Logger.logFormat(tag, "setSize: w=%d, h=%d, port=%b, big=%b", newWidth, newHeight, portrait, bigHeight);
    }

    /**
     * Intervals are computed before each scheduler starts, so the first tick already lands just
     * after the next boundary.
     */
    public void start() {
        log("start");
        if (!this.timersEnabled) {
            return;
        }
        this.dateTimer.tickEvents.add((event) -> onDateTimer(event));
        this.clockTimer.tickEvents.add((event) -> onClockTimer(event));
        updateDateTimer();
        this.dateTimer.start();
        updateClockTimer();
        this.clockTimer.start();
    }

    /**
     * These adapters turn scheduler events into the tick handlers and ignore the event object.
     */
    private void onDateTimer(rs.lib.mp.event.Event event) {
        onDateTick();
    }

    private void onClockTimer(rs.lib.mp.event.Event event) {
        this.onClockTick();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setLeftAction(PendingIntentBuilder action) {
        leftAction = action;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public void setRightAction(PendingIntentBuilder action) {
        rightAction = action;
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
    }

    /**
     * Stored by reference; the extended controller passes this same object to its forecast too.
     */
    public void setState(widgetview.ClockWidgetState state) {
        this.state = state;
    }
}
