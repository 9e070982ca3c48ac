package temperature;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.debug.IntentFactory;
import app.host.YoHost;
import app.notification3.NotificationBuilder;
import app.notification3.NotificationText;
import app.log.Logger;
import app.locale.Localizer;
import system.NotificationChannelHelper;
import util.PendingIntentFactory;
import app.sound.TimeFormat;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.notification.temperatureleap.CancelNotificationReceiver;
import yo.notification.temperatureleap.NotificationWorker;
import yo.notification.temperatureleap.WeatherUpdateWorker;
import yo.wallpaper2.FeatureFlags;

/**
 * Warns in the evening when tomorrow will be much warmer or colder than today at home: once a
 * day, after 18:00 home time, the home weather is updated (WeatherUpdateWorker) and compared
 * (NotificationWorker, runCheck); a leap of 6 degrees or more posts notification 33.
 */
public class TemperatureLeapNotificationController {
    private static final String TAG = "TemperatureLeapNotificationController";
    private static final String WORK_NAME = "temperature_change_check";
    private static final float LEAP_DEGREES = 6f;
    private static final int CHECK_HOUR = 18;
    private static final int NOTIFICATION_ID = 33;

    private final Context context;
    private final LocationManager locationManager;
    private Location location;

    public TemperatureLeapNotificationController(Context context) {
        this.context = context;
        locationManager = YoHost.getInstance().getModel().getLocationManager();
        // made ahead: the selection lands on the main thread's next turn, before a check reads it
        getLocation();
    }

    public void start() {
        Logger.info(TAG, "start");
        enqueueCheck(ExistingWorkPolicy.KEEP);
    }

    /**
     * The home location the check reads, created on first use.
     */
    public Location getLocation() {
        if (location == null) {
            location = new Location(locationManager, "temperatureLeapNotification");
            location.select("#home");
        }
        return location;
    }

    private LocationInfo getHomeInfo() {
        return LocationInfoCollection.get(locationManager.resolveHomeId());
    }

    /**
     * True when the warning is on, home is fixed and today's check has not run yet.
     */
    public boolean shouldCheckTemperature() {
        if (!FeatureFlags.temperatureLeap.isEnabled()) return false;
        if (locationManager.getFixedHomeId() == null) return false;
        long last = GeneralOptions.INSTANCE.getLastTemperatureLeapCheckGmt();
        return last == 0 || TimeFormat.dayStart(TimeFormat.now()) != TimeFormat.dayStart(last);
    }

    /**
     * The weather update failed or was not needed: the check waits for tomorrow.
     */
    public void cancelCheck() {
        Logger.info(TAG, "cancelCheck");
        enqueueCheck(ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    /**
     * Compares today and tomorrow in the updated forecast, warns of a leap, and schedules
     * tomorrow's check.
     */
    public void runCheck() {
        Logger.info(TAG, "runCheck");
        GeneralOptions.INSTANCE.setLastTemperatureLeapCheckGmt(TimeFormat.now());
        TemperatureLeap leap = findLeap();
        if (leap != null && Math.abs(leap.tomorrowTemperature() - leap.todayTemperature()) >= LEAP_DEGREES) {
            showNotification(leap);
        }
        enqueueCheck(ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    /**
     * Shows the warning for the forecast at hand, whatever the leap.
     */
    public void show() {
        TemperatureLeap leap = findLeap();
        if (leap != null) showNotification(leap);
    }

    private TemperatureLeap findLeap() {
        LocationInfo info = getHomeInfo();
        if (info == null) return null;
        long now = TimeFormat.now();
        long todayGmt = TimeFormat.localToGmt(atHour(localNow(info), 14), info.getTimeZone());
        long tomorrowGmt = todayGmt + DateUtils.DAY_IN_MILLIS;
        // past 14:00 today's value is the one now: the current weather (the forecast's first hours
        // are nowcasting, without temperature)
        Float today = todayGmt < now ? temperatureOf(getLocation().weather.current.weather) : temperatureAt(todayGmt);
        Float tomorrow = temperatureAt(tomorrowGmt);
        if (today == null || tomorrow == null) return null;
        return new TemperatureLeap(today, tomorrow, tomorrowGmt);
    }

    private static long localNow(LocationInfo info) {
        return TimeFormat.toLocalTime(TimeFormat.now(), info.getTimeZone());
    }

    // The given hour of the local time's day.
    private static long atHour(long local, int hour) {
        return TimeFormat.dayStart(local) + hour * DateUtils.HOUR_IN_MILLIS;
    }

    private Float temperatureAt(long gmt) {
        WeatherInterval interval = getLocation().weather.forecast.findForecastIntervalForGmt(gmt);
        return interval == null ? null : temperatureOf(interval.getWeather());
    }

    private static Float temperatureOf(MomentWeather weather) {
        if (weather == null || !weather.temperature.isProvided()) return null;
        return weather.temperature.getValue();
    }

    private void showNotification(TemperatureLeap leap) {
        LocationInfo info = getHomeInfo();
        NotificationBuilder nb = new NotificationBuilder();
        nb.setWeather(leap);
        nb.setReferenceValue(info == null ? 0f : info.getTimeZone());
        if (info != null) nb.setUnit(info.formatTitle());
        NotificationText text = nb.build();

        // the channel whose alert the settings tie to the leap's switch
        NotificationChannelHelper.createChannel(context, "temperature_notification",
                Localizer.get("Sudden warming or cooling"),
                Localizer.get("Warming expected tomorrow"),
                NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "temperature_notification");
        b.setSmallIcon(text.getNotificationIconId());
        b.setColor(text.getColor());
        b.setContentTitle(text.getTopText());
        b.setContentText(text.getBottomText());
        b.setSubText(text.getTimeText());
        b.setAutoCancel(true);
        b.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);

        Intent intent = IntentFactory.createMainIntent(context);
        intent.addCategory("temperature_leap_notification");
        intent.putExtra("locationId", locationManager.resolveHomeId());
        b.setContentIntent(PendingIntentFactory.getActivity(context, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        b.setDeleteIntent(PendingIntentFactory.getBroadcast(context, 38, new Intent(context, CancelNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = b.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Queues the weather update and the check for the next CHECK_HOUR at home.
     */
    private void enqueueCheck(ExistingWorkPolicy policy) {
        LocationInfo info = getHomeInfo();
        long delayMs = policy == ExistingWorkPolicy.KEEP ? 0 : DateUtils.DAY_IN_MILLIS;
        if (info != null) {
            long local = localNow(info);
            long checkAt = atHour(local, CHECK_HOUR);
            if (checkAt <= local || !shouldCheckTemperature()) checkAt = atHour(local + DateUtils.DAY_IN_MILLIS, CHECK_HOUR);
            delayMs = checkAt - local;
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest update = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(WORK_NAME, policy, update)
                .then(new OneTimeWorkRequest.Builder(NotificationWorker.class).build())
                .enqueue();
    }
}
