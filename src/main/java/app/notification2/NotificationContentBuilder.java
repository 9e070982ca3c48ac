/*
 * Builds the ongoing notification's content from a LocationSession. apply reads the session's
 * location, moment model and shown moment, then fills a RemoteViews layout and the builder's
 * title, text, tap intent and small icon. The caller sets forecastVisible and selectedItemId
 * beforehand, and apply reads both on every call. For a moment that is not live, weatherAt gets
 * the weather from the location's forecast intervals. createDayViews draws each forecast day with
 * its own broadcast, which carries the location id and item id.
 */
package app.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.debug.IntentFactory;
import app.host.YoHost;
import app.sound.TimeFormat;
import util.PendingIntentFactory;
import rs.lib.mp.time.Moment;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.wallpaper2.FeatureFlags;

/**
 * Fills the ongoing notification: the temperature (drawn as the status-bar icon when that option
 * is on), the weather and the location of the moment shown, and a strip of forecast days. Tapping
 * a day shows that day's weather (item ids 1..n, 0 for live); tapping elsewhere opens the app.
 */
public class NotificationContentBuilder {
    /**
     * Number of days in the strip, today first. With item ids starting at 1, the tiles run 1..4.
     */
    private static final int DAY_COUNT = 4;
    /**
     * One day in milliseconds, 86,400,000. Day i's time is today's GMT plus i of these.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private final Context context;
    private final LocationSession session;
    private boolean forecastVisible;
    /**
     * Item id of the highlighted day tile. 0 (live) matches no tile, because tiles are numbered
     * from 1.
     */
    private int selectedItemId;

    public NotificationContentBuilder(Context context, LocationSession session) {
        this.context = context;
        this.session = session;
    }

    public void setForecastVisible(boolean forecastVisible) {
        this.forecastVisible = forecastVisible;
    }

    public void setSelectedItemId(int selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public void apply(NotificationCompat.Builder b) {
        Location location = session.getLocation();
        MomentModel mm = session.getMomentModel();
        Moment moment = session.getMoment();
        // A location with no resolved id gets no info, so the name falls back to an empty string.
        LocationInfo info = location.getResolvedId() == null ? null : LocationInfoCollection.get(location.getResolvedId());
        String locationName = info == null ? "" : info.formatTitle();

        // A live moment uses the moment model's current weather. Any other moment looks up the
        // forecast interval that covers its GMT; past the forecast there is none, and the
        // temperature shows as "?".
        MomentWeather weather = moment.isLive() ? mm.weather : weatherAt(moment.getGmt());
        String temperature = weather == null ? "?" : WeatherUtil.formatTemperature(weather, false, false);
        String description = weather == null ? "" : WeatherUtil.formatDescription(weather);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
        rv.setTextViewText(R.id.temperature, temperature);
        rv.setTextViewText(R.id.location_name, locationName);
        rv.setTextViewText(R.id.description, description);
        rv.setImageViewResource(R.id.weather_icon, iconId(weather, mm.isNight()));
        // The strip is emptied before days are added. 0 and 8 are the values of View.VISIBLE and
        // View.GONE.
        rv.removeAllViews(R.id.forecast);
        rv.setViewVisibility(R.id.forecast, forecastVisible ? 0 : 8);
        if (forecastVisible && location.getId() != null) {
            // Days count from the moment model's moment, not the shown one, so picking a day does
            // not shift the strip.
            long todayGmt = mm.moment.getGmt();
            for (int i = 0; i < DAY_COUNT; i++) {
                rv.addView(R.id.forecast, createDayViews(location.getId(), todayGmt + i * DAY_MS, i + 1));
            }
        }
        b.setCustomContentView(rv);
        b.setContentTitle(temperature + " " + locationName);
        b.setContentText(description);
        b.setContentIntent(PendingIntentFactory.getActivity(context, 0, IntentFactory.createMainIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        // The status-bar temperature uses the live weather, whatever moment the content shows.
        if (FeatureFlags.temperatureInStatusBar.isEnabled()) {
            b.setSmallIcon(IconCompat.createWithBitmap(drawTemperatureIcon(WeatherUtil.formatTemperature(mm.weather, false, false))));
        } else {
            b.setSmallIcon(R.drawable.ic_yowindow_transparent);
        }
    }

    private MomentWeather weatherAt(long gmt) {
        WeatherInterval interval = session.getLocation().weather.forecast.findForecastIntervalForGmt(gmt);
        return interval == null ? null : interval.weather;
    }

    private int iconId(MomentWeather weather, boolean isNight) {
        int offset = YoHost.getInstance().getModel().getIconManager().pickNativeIconOffset(weather, isNight);
        // An offset of -1 means no native icon fits, and a name with no drawable makes
        // getIdentifier return 0; both give the transparent icon. Offset 7, for example, looks up
        // weather_icons_color_large_07.
        if (offset == -1) return R.drawable.ic_yowindow_transparent;
        String name = String.format(Locale.US, "weather_icons_color_large_%02d", offset);
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? R.drawable.ic_yowindow_transparent : id;
    }

    private RemoteViews createDayViews(String locationId, long gmt, int itemId) {
        RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.notification_forecast_item);
        // Today's item goes back to live (below), so it shows the live weather.
        MomentWeather weather = itemId == 1 ? session.getMomentModel().weather : weatherAt(gmt);
        // The location's time zone is in hours, so a zone of 3 adds 10,800,000 ms. Formatting that
        // shifted time in UTC gives the location's own weekday, not the device's.
        long local = gmt + Math.round(session.getLocation().getTimeZone() * 3600 * 1000);
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.setTextViewText(R.id.title, dayFormat.format(new Date(local)));
        // A day past the forecast has no weather.
        item.setTextViewText(R.id.temperature, weather == null ? "?" : WeatherUtil.formatTemperature(weather, false, false));
        item.setImageViewResource(R.id.weather_icon, iconId(weather, false));
        // The selected day gets white at alpha 0x40 behind it; the other days stay clear.
        item.setInt(R.id.root, "setBackgroundColor", itemId == selectedItemId ? 0x40ffffff : Color.TRANSPARENT);

        Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationId", locationId);
        // The first day is today: tapping it goes back to live.
        if (itemId == 1) {
            intent.putExtra("extra_item_id", 0);
        } else {
            intent.putExtra("date", TimeFormat.formatDate(local));
            intent.putExtra("extra_item_id", itemId);
        }
        // Request code 100 + itemId (101..104) keeps one pending intent per day. Pending intents
        // that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
        // overwrite one day's extras with another's.
        item.setOnClickPendingIntent(R.id.root, PendingIntentFactory.getBroadcast(context, 100 + itemId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return item;
    }

    /**
     * The temperature as white text filling a square icon.
     */
    private Bitmap drawTemperatureIcon(String text) {
        // 24 dp in pixels: at density 2.0 the icon is 48 px square.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        float width = paint.measureText(text);
        // Text width grows in step with text size, so scaling by size / width makes the text just
        // fit. For example, size 48 with text 96 px wide gives a text size of 24.
        if (width > size) paint.setTextSize(size * size / width);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so this baseline centers the glyphs vertically. Size 48, ascent -36
        // and descent 8 give a baseline of 38.
        new Canvas(bitmap).drawText(text, size / 2f, (size - fm.ascent - fm.descent) / 2f, paint);
        return bitmap;
    }
}
