/*
 * Collects the small clock widget's texts, sizes, visibility flags and click targets through
 * setters, then turns them into one RemoteViews in build(). Setters only store values, and nothing
 * reaches the views until build() runs, so every setter must be called before it. Null time, AM/PM
 * and date texts, zero sizes, a zero icon and null intents are skipped and leave the layout's own
 * values. Alpha starts opaque and the weather block starts shown.
 */
package viewbuilder;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import app.widget2.RemoteViewsHelper;
import widgetview.WidgetBuilder;
import yo.app.R;

/**
 * The small clock widget's views: the clock (a TextClock in the location's time zone, or fixed
 * text), AM/PM, the date, the location, its temperature and weather icon, and the buttons.
 */
public class SmallRemoteViewsBuilder extends WidgetBuilder {
    private String time;
    private String amPm;
    private boolean amPmVisible;
    private String date;
    /**
     * A time zone id handed to setTimeZone on the clock, AM/PM and date views; null leaves their
     * zone unchanged.
     */
    private String timeZoneText;
    /**
     * Given to the date view as both its 12-hour and its 24-hour format, so the date looks the
     * same whichever clock mode the device uses.
     */
    private String datePattern;
    private String locationName;
    private String temperature;
    private boolean weatherVisible;
    private boolean weatherEnabled = true;
    private int weatherIcon;
    private boolean configButtonHidden;
    /**
     * Starts opaque (255); build() also writes it into the top byte of every text colour.
     */
    private int alpha = 255;
    /**
     * A size in pixels; 0 keeps the layout's size, and the AM/PM text gets a third of it.
     */
    private int clockTextSize;
    private int dateTextSize;
    private PendingIntent openAppIntent;
    private PendingIntent clockIntent;
    private PendingIntent calendarIntent;
    private PendingIntent leftIntent;
    private PendingIntent rightIntent;

    @Override
    public RemoteViews build() {
        RemoteViews views = createViews();
        // A translucent widget fades its background and text alike.
        if (!deviceTheme && backgroundResId != 0) {
            // If backgroundAlpha were 0.5 and alpha 255, the background image alpha would be
            // Math.round(127.5) = 128.
            RemoteViewsHelper.setImageAlpha(views, R.id.widget_background, Math.round(backgroundAlpha * alpha));
        }
        // The views whose colour build() sets from textColor and alpha when the device theme is
        // off.
        int[] textIds = {R.id.clock, R.id.ampm, R.id.date, R.id.location_name, R.id.temperature};
        // These three are written only when set, unlike the location name and temperature below.
        if (time != null) views.setTextViewText(R.id.clock, time);
        if (amPm != null) views.setTextViewText(R.id.ampm, amPm);
        if (date != null) views.setTextViewText(R.id.date, date);
        if (timeZoneText != null) {
            views.setString(R.id.clock, "setTimeZone", timeZoneText);
            views.setString(R.id.ampm, "setTimeZone", timeZoneText);
            views.setString(R.id.date, "setTimeZone", timeZoneText);
        }
        if (datePattern != null) {
            views.setCharSequence(R.id.date, "setFormat12Hour", datePattern);
            views.setCharSequence(R.id.date, "setFormat24Hour", datePattern);
        }
        if (clockTextSize > 0) {
            RemoteViewsHelper.setTextSizePx(views, R.id.clock, clockTextSize);
            // Integer division: a 100px clock gives a 33px AM/PM.
            RemoteViewsHelper.setTextSizePx(views, R.id.ampm, clockTextSize / 3);
        }
        if (dateTextSize > 0) RemoteViewsHelper.setTextSizePx(views, R.id.date, dateTextSize);
        RemoteViewsHelper.setVisible(views, R.id.ampm, amPmVisible);
        // Always written, so a null name or temperature goes to the view as it is rather than
        // leaving the layout's text.
        views.setTextViewText(R.id.location_name, locationName);
        views.setTextViewText(R.id.temperature, temperature);
        // With the device theme on, neither the background alpha nor the text colours are touched.
        if (!deviceTheme) {
            // The colour's own alpha byte is replaced: alpha 128 with textColor 0xFFFFFFFF gives
            // 0x80FFFFFF.
            for (int id : textIds) views.setTextColor(id, (alpha << 24) | (textColor & 0xffffff));
        }
        RemoteViewsHelper.setVisible(views, R.id.weather_container, weatherEnabled);
        RemoteViewsHelper.setInvisible(views, R.id.weather_icon, weatherVisible);
        // The icon resource is set only when the weather shows and an icon was given; otherwise
        // the layout's image stays.
        if (weatherVisible && weatherIcon != 0) views.setImageViewResource(R.id.weather_icon, weatherIcon);
        RemoteViewsHelper.setVisible(views, R.id.btn_configuration, !configButtonHidden);
        // Each null intent leaves its view with no click handler from this builder.
        if (openAppIntent != null) views.setOnClickPendingIntent(R.id.weather_container, openAppIntent);
        if (clockIntent != null) views.setOnClickPendingIntent(R.id.clock, clockIntent);
        if (calendarIntent != null) views.setOnClickPendingIntent(R.id.date, calendarIntent);
        if (leftIntent != null) views.setOnClickPendingIntent(R.id.btn_refresh, leftIntent);
        // Attached even when the configuration button is hidden.
        if (rightIntent != null) views.setOnClickPendingIntent(R.id.btn_configuration, rightIntent);
        return views;
    }

    public void setTime(String value) {
        time = value;
    }

    public void setAmPm(String value) {
        amPm = value;
    }

    public void setAmPmVisible(boolean value) {
        amPmVisible = value;
    }

    public void setDate(String value) {
        date = value;
    }

    public void setTimeZoneText(String value) {
        timeZoneText = value;
    }

    public void setDatePattern(String value) {
        datePattern = value;
    }

    public void setLocationName(String value) {
        locationName = value;
    }

    public void setTemperature(String value) {
        temperature = value;
    }

    public void setWeatherVisible(boolean value) {
        weatherVisible = value;
    }

    public void setWeatherEnabled(boolean value) {
        weatherEnabled = value;
    }

    public void setWeatherIcon(int resId) {
        weatherIcon = resId;
    }

    public void setConfigButtonHidden(boolean value) {
        configButtonHidden = value;
    }

    /**
     * 0 (clear) to 255 (opaque).
     */
    public void setAlpha(int value) {
        // No range check here; in the text colours only the low 8 bits of the value survive the
        // shift into the top byte.
        alpha = value;
    }

    public void setClockTextSize(int px) {
        clockTextSize = px;
    }

    public void setDateTextSize(int px) {
        dateTextSize = px;
    }

    public void setOpenAppIntent(PendingIntent intent) {
        openAppIntent = intent;
    }

    public void setClockIntent(PendingIntent intent) {
        clockIntent = intent;
    }

    public void setCalendarIntent(PendingIntent intent) {
        calendarIntent = intent;
    }

    public void setLeftIntent(PendingIntent intent) {
        leftIntent = intent;
    }

    public void setRightIntent(PendingIntent intent) {
        rightIntent = intent;
    }
}
