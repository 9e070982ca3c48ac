/*
 * Decides when to look for morning rain at the fixed home location and posts one notification when
 * the current weather or today's forecast shows rain, hail or a thunderstorm. start() and stop()
 * attach or detach listeners and call updateControllerState(), which sets up or tears down the
 * screen-on receiver, the exact daily alarm and queued work. Screen-on events and the alarm lead
 * to startRainCheck(), which queues a WeatherUpdateWorker followed by a NotificationWorker.
 * checkForRain() merges current and forecast rain into a RainSlots, posts the notification,
 * schedules its removal at local noon, and records the check time so at most one check runs per
 * day. The shared state is the started flag, the test-mode flag, the last check time kept in
 * GeneralOptions, and one lazily created Location bound to "#home".
 */
package app.rain;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;

import app.diagnostics.Analytics2;
import app.diagnostics.CrashReporter;
import app.common.AppContext;
import app.state.Devices;
import device.DeviceInfo;
import app.log.Logger;
import app.common.DebugFlags;
import yo.wallpaper2.FeatureFlags;
import app.host.YoHost;
import app.locale.Localizer;
import app.debug.IntentFactory;
import rs.lib.mp.event.Signal;
import alarms.ExactAlarms;
import android.app.NotificationChannel;
import util.PendingIntentFactory;
import app.notification.ThemeColors;
import app.sound.TimeFormat;
import app.util.IntFormat;
import app.util.ThreadChecks;
import app.widget2.RemoteViewsHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.mp.RsError;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationManagerDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * Keeps listener objects in fields so the same instances can be removed in stop(); methods that
 * call ThreadChecks.check() assume a single calling thread.
 */
public class RainNotificationController {
	private static final String TAG = "RainNotificationController";
	public Signal<Boolean> rainStateChanges = new Signal<>();
	private final Context context;
	private Location homeLocation;
	private LocationManager locationManager;
	private String fixedHomeId;
	private boolean started;
	private BroadcastReceiver screenReceiver;
	/**
	 * Listens for the device switching to TV mode, where rain notifications must not run.
	 */
	private EventListener<Boolean> tvStatusListener;
	private EventListener optionsListener = (EventListener<Event>) event -> onOptionsChanged(event);
	private EventListener homeChangeListener;
	/**
	 * Test mode bypasses the once-a-day rule and silence hours, ignores forecast change events,
	 * and is turned off 5 s after a test notification.
	 */
	private boolean testMode = false;
	private EventListener forecastListener;
	private boolean silenceDisabled = false;
	private Handler handler = AppContext.getInstance().getHandler();
	/**
	 * Set from outside through setCheckRunning(); startRainCheck() skips queuing new work while it
	 * is true.
	 */
	private boolean checkRunning;
	private boolean debugMode = DebugFlags.INSTANCE.getDebug();

	public RainNotificationController(Context context) {
		tvStatusListener = new EventListener<Boolean>() {
			public void onEvent(Boolean isTv) {
				Logger.infoFormat(TAG, "onTvStatusChange: %b, started=%b", isTv, started);
				// A null status carries no information, so it is ignored rather than treated as
				// false.
				if (isTv == null) {
					return;
				}
				if (isTv && started) {
					stop();
				}
			}
		};

		forecastListener = new EventListener() {
			public void onEvent(Object event) {
				Logger.info(TAG, "onForecastChanged");
				// In test mode the rain location is switched to another location, so forecast
				// changes must not cancel the test notification.
				if (testMode) return;
				checkForecastChanged();
			}
		};

		homeChangeListener = new EventListener<Event>() {
			public void onEvent(Event event) {
				// Only changes to the home location matter, and only once a fixed home exists.
				if (!hasFixedHome()) return;
				DeltaEvent deltaEvent = (DeltaEvent) event;
				LocationManagerDelta locationManagerDelta = (LocationManagerDelta) deltaEvent.delta;
				if (!locationManagerDelta.home) return;
				checkForecastChanged();
				LocationManager locationManager = RainNotificationController.this.locationManager;
				// When a fixed home first appears after start(), the daily alarm has not been set
				// yet because updateControllerState() only schedules when a home exists.
				if (fixedHomeId == null && locationManager.getFixedHomeId() != null) {
					// fixed home is set the first time
					fixedHomeId = locationManager.getFixedHomeId();
					scheduleNextCheck();
				}
			}
		};

		this.context = context;
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		this.locationManager = locationManager;
	}

	/**
	 * Schedules only while the feature flag is on and the controller is started, so calls after
	 * stop() do nothing.
	 */
	public void scheduleNextCheck() {
		assertNotTv();

		if (FeatureFlags.umbrella.isEnabled() && started) {
			scheduleAutomaticCheck();
		}
	}

	public void start() {
		Logger.info(TAG, "start");
		// The flag is set before listeners are added so that events arriving during start already
		// see the controller as started.
		started = true;
		if (Devices.isTv()) {
			throw new IllegalStateException();
		}

		DeviceInfo.onTvStatusChange.add(tvStatusListener);
		YoModel.options.onChange.add(optionsListener);
		// Remember the fixed home now so homeChangeListener can detect when it is set for the
		// first time.
		fixedHomeId = locationManager.getFixedHomeId();
		locationManager.onChange.add(homeChangeListener);
		updateControllerState();
	}

	public void stop() {
		Logger.info(TAG, "stop");
		started = false;

		DeviceInfo.onTvStatusChange.remove(tvStatusListener);
		YoModel.options.onChange.remove(optionsListener);
		locationManager.onChange.remove(homeChangeListener);
		updateControllerState();
	}

	/**
	 * The debug menu's entry: looks for rain now and shows the notification if rain is found.
	 */
	public void show() {
		checkForRain();
	}

	/**
	 * Throws if not started; outside testing builds it returns silently. The check runs against
	 * the location selected in the app, not the home.
	 */
	public void runTestCheck() {
		if (!started) {
			throw new Error("Controller NOT started");
		}
		if (!DebugFlags.INSTANCE.getTesting()) {
			return;
		}

		String selectedId = locationManager.getSelectedId();
		getRainLocation().select(selectedId);
		testMode = true;
		// Cancels any pending update work so the new request with the "test" reason is not dropped
		// by the KEEP policy in enqueueRainWork().
		WeatherUpdateWorker.cancel(context);
		enqueueRainWork(1 * DateUtils.SECOND_IN_MILLIS, "test");
	}

	/**
	 * Looks for rain in the current and forecast weather and shows a notification if rain is found.
	 */
	public void checkForRain() {
		Logger.info(TAG, "checkForRain");
		long t = System.currentTimeMillis();
		RainSlots rainSlots = findRain();
		Logger.debug(TAG, "checkForRain: find rain finished in " + (System.currentTimeMillis() - t) + " ms");
		// Only in test mode is the lookup error shown to the user as a toast.
		if (testMode && rainSlots.error != null && rainSlots.error.getErrorMessage() != null) {
			Toast.makeText(context, rainSlots.error.getErrorMessage(), Toast.LENGTH_LONG).show();
		}
		// With no rain the check still counts as done for today, so the next alarm is set for
		// tomorrow.
		if (rainSlots == null || rainSlots.getMainWeather() == null) {
			Logger.info(TAG, "checkForRain: no rain found");
			finishRainCheck();
			return;
		}
		showNotification(rainSlots);
		// The notification is removed at local noon unless the check happens after noon.
		scheduleNotificationCancel();
		if (testMode) {
			// Restores the home selection changed by runTestCheck().
			getRainLocation().select("#home");
			handler.postDelayed(() -> resetTestMode(), 5000);
		}
		finishRainCheck();
	}

	private void resetTestMode() {
		testMode = false;
	}

	/**
	 * Forecast has been changed, cancel notification if there is no rain now
	 */
	public void checkForecastChanged() {
		Logger.info(TAG, "checkForecastChanged");
		if (!hasFixedHome()) return;
		ThreadChecks.check();
		RainSlots rainSlots = findRain();
		// A null result is not treated as "no rain"; the notification is cancelled only when the
		// lookup ran and found no main weather.
		if (rainSlots != null && rainSlots.getMainWeather() == null) {
			Logger.info(TAG, "checkForecastChanged: no rain found");
			cancelNotification();
		}
	}

	private boolean hasFixedHome() {
		return locationManager.getFixedHomeId() != null;
	}

	private void onScreenOn() {
		Logger.info(TAG, "onScreenOn:");
		startRainCheck("screenOn");
	}


	public void onAutomaticCheckAlarm() {
		Logger.info(TAG, "onAutomaticCheckAlarm:");
		assertNotTv();
		if (!started) return;
		startRainCheck("auto");
	}


	/**
	 * Gates, in order: started, fixed home exists, first-ever run, already checked today, silence
	 * hours, work already running. Only when all pass is update work queued with a 1 s delay.
	 */
	private void startRainCheck(String reason) {
		Logger.infoFormat(TAG, "onStartRainCheck: %s", reason);

		assertNotTv();
		if (!started) return;
		if (!hasFixedHome()) return;
		// Read before the first-run branch; on the very first run isCheckDue() returns false
		// because the stored time is still 0.
		boolean isCheckDue = isCheckDue();

		GeneralOptions generalOptions = GeneralOptions.INSTANCE;
		// Example: with no stored time, a screen-on at 07:00 only stores the time and returns; the
		// next day's first screen-on between 06:00 and 12:00 runs a check.
		if (generalOptions.getLastRainCheckGmt() == 0) {
			// first run only records the check time
			generalOptions.setLastRainCheckGmt(System.currentTimeMillis());
			return;
		}

		if (!isCheckDue) {
			Logger.debug(TAG, "onStartRainCheck: rain check already performed today");
			return;
		}
		if (isInSilenceHours()) {
			Logger.debug(TAG, "Rain checks NOT allowed during silence hours");
			return;
		}
		if (checkRunning) {
			Logger.debug(TAG, "onStartRainCheck: already running");
			return;
		}
		// Cancelling first lets the new request replace a pending one instead of being kept out by
		// the unique-work KEEP policy.
		WeatherUpdateWorker.cancel(context);
		enqueueRainWork(1 * DateUtils.SECOND_IN_MILLIS, reason);
	}

	/**
	 * Returns true if automatic rain check was not performed today yet to avoid making several
	 * checks
	 *
	 * @return boolean
	 */
	public boolean isCheckDue() {
		if (testMode) {
			return true;
		}
		GeneralOptions generalOptions = GeneralOptions.INSTANCE;

		// at first run the mechanism is not used
		long lastRainCheckGmt = generalOptions.getLastRainCheckGmt();
		// Zero means no check was ever recorded, so startRainCheck() handles the first run.
		if (lastRainCheckGmt == 0) {
			return false;
		}
		long now = System.currentTimeMillis();
		// Example: last check 08:15 yesterday and now 07:40 give different day starts, so a check
		// is due; last check 08:15 today and now 10:00 give the same day start, so it is not.
		boolean isToday = TimeFormat.dayStart(now) == TimeFormat.dayStart(lastRainCheckGmt);
		return !isToday;
	}

	private void registerScreenReceiver() {
		// On devices without screen broadcast support screenReceiver stays null, and
		// updateControllerState() uses that field to tell whether setup has run.
		if(!Devices.isScreenReceiverSupported) return;
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);

		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onScreenOn();
			}
		};

		// A screen-on broadcast can only be received by a receiver registered at runtime, which is
		// why the controller keeps one while started.
		context.registerReceiver(screenReceiver, screenFilter);
	}

	private void assertNotTv() {
		if (Devices.isTv()) {
			// Reports instead of throwing so a stray call on TV does not crash the app.
			CrashReporter.Companion.report(new IllegalStateException("Rain notification NOT allowed on TV"));
		}
	}

	/**
	 * Chooses a local time for the next check and then sets an exact alarm at that time.
	 */
	private void scheduleAutomaticCheck() {
		long now = getLocationTime();
		boolean isCheckDue = isCheckDue();
		long checkAt;
		long hoursOfDay = TimeFormat.getHours(now);
		// Example: due at 07:30 local gives a random time between 09:00 and 11:00 today; due at
		// 10:20 gives 10:20:10; not due, or 12:00 and later, gives 09:00 to 11:00 tomorrow. The
		// random offset spreads the checks across devices.
		if (isCheckDue && hoursOfDay < 12) {
			if (hoursOfDay >= 9) {
				// immediately
				checkAt = now + 10 * DateUtils.SECOND_IN_MILLIS;
			} else { // from 00:00 to 09:00
				// schedule to earliest today
				checkAt = TimeFormat.dayStart(now) + 9 * DateUtils.HOUR_IN_MILLIS + (long)(Math.random() * 2 * DateUtils.HOUR_IN_MILLIS);

			}
		} else {
			// schedule tomorrow again
			checkAt = TimeFormat.dayStart(now + DateUtils.DAY_IN_MILLIS) + 9 * DateUtils.HOUR_IN_MILLIS + (long)(Math.random() * 2 * DateUtils.HOUR_IN_MILLIS);
		}
		// Only the delay is taken from local time; adding it to the system clock gives the alarm
		// instant without a separate time-zone conversion.
		long L = checkAt - now;

		long alarmGmt = System.currentTimeMillis() + L;
		String s = String.format("now=%s, checkAt=%s, alarmGmt=%s", TimeFormat.formatTime(now), TimeFormat.formatTime(checkAt), TimeFormat.formatTime(alarmGmt));
		if (DebugFlags.INSTANCE.getVerbose()) {
			Logger.infoFormat(TAG, "scheduleAutomaticCheck: %s", s);
		}
		// The fixed request code makes each new alarm replace the previous one.
		PendingIntent pendingIntent = createAlarmPendingIntent(context);
		ExactAlarms.schedule(context, alarmGmt, pendingIntent);
	}

	private void scheduleNotificationCancel() {
		long now = getLocationTime();
		long hoursOfDay = TimeFormat.getHours(now);
		// After noon the notification is kept, and no removal alarm is set.
		if (hoursOfDay >= 12) {
			// do not schedule again
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, CancelNotificationReceiver.class);
		// The request code differs from the alarm and content intents, so they do not replace each
		// other.
		PendingIntent pendingIntent = PendingIntentFactory.getBroadcast(context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long noonGmt = getNoonGmt();
		float timezone = getHomeLocationInfo().getTimeZone();
		// Example: local day start plus 12 h is noon at home, which the home time-zone offset
		// turns into the GMT instant used by the alarm.
		long noonAt = TimeFormat.localToGmt(noonGmt, timezone);
		if (DebugFlags.INSTANCE.getDebug()) {
			Logger.info(TAG, "scheduleNotificationCancel: after " + ((noonAt - System.currentTimeMillis()) / 1000) + " s");
		}
		// RTC alarms do not wake the device; removal happens when the device is next awake after
		// noon.
		alarmManager.set(AlarmManager.RTC, noonAt, pendingIntent);
	}

	/**
	 * Returns true if rain checks are not allowed now, checks are allowed only in morning hours.
	 * @return boolean
	 */
	public boolean isInSilenceHours() {
		if (testMode || silenceDisabled) {
			return false;
		}
		long wallTime = this.getLocationTime();
		long h = TimeFormat.getHours(wallTime);
		// Checks are allowed only from 06:00 to 11:59 home time; 05:59 and 12:00 are both silent.
		return h < 6 || h >= 12;
	}

	private void showNotification(RainSlots rainSlots) {
		Logger.info(TAG, "showNotification");
		String title = buildSummaryText(rainSlots);
		StringBuilder text = new StringBuilder();

		int morningIndex = -1;
		long[] timeOfDayWeather = rainSlots.startTimes;
		// excluding morning
		for (int i = 1; i < timeOfDayWeather.length; i++) {
			long gmt = timeOfDayWeather[i];
			if (gmt == 0) continue;
			if (morningIndex == -1) {
				morningIndex = i;
			}
			else if (morningIndex == 0 || morningIndex == 1) {
				// When the first slot found is index 1 and a later slot also has rain, no
				// time-of-day phrase is added.
				morningIndex = -1; // not single period
				break;
			}
		}
		if (morningIndex != -1) {
			text.append(getTimeOfDayText(timeOfDayWeather[morningIndex]));
		}

		MomentWeather weather = rainSlots.getMainWeather();
		Precipitation precipitation = weather.sky.precipitation;

		// add rain prob
		float precip = precipitation.probability;
		// NaN means the forecast has no probability, so the chance phrase is left out.
		if (!Float.isNaN(precip)) {
			int prob = Math.round(precip * 100);
			Logger.debug(TAG, "showNotification: prob=" + prob);
			if (text.length() > 0) {
				text.append(". ");
			}
			text.append(Localizer.format("Chance {0}%", Integer.toString(prob)));
		}

		// add location
		if (text.length() > 0) {
			text.append(". ");
		}
		text.append(getHomeLocationInfo().formatTitle());

		postNotification(title, text.toString(), getNativeIconId(weather));
	}

	/**
	 * Builds a custom layout with the title on top and the details below, whose tap opens the main
	 * screen on the home location.
	 */
	private void postNotification(String title, String text, int weatherNativeIconId) {
		Logger.infoFormat(TAG, "showNotification: %s, %s", title, text);

		Context context = AppContext.getInstance().getContext();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");

		builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setAutoCancel(true);
		// Creating a channel that already exists only updates its name and description, so doing
		// it on every post is allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("warnings", Localizer.get("Umbrella reminder"), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(Localizer.get("Rain warning in the morning"));
			notificationManager.createNotificationChannel(channel);
		}
		builder.setChannelId("warnings");

		builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
		if (Build.VERSION.SDK_INT >= 24) {
			builder.setGroup("rain");
			builder.setGroupSummary(true);
		}

		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.rain_notification);
		ThemeColors colors = ThemeColors.forTheme(FeatureFlags.getTheme());
		Integer color = colors.backgroundColor;
		if (color != null) {
			RemoteViewsHelper.setBackgroundColor(view, R.id.background, color);
		}
		// On Android 12 and later the custom layout does not show the umbrella icon.
		boolean visible = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
		RemoteViewsHelper.setVisible(view, R.id.icon, visible);
		if (visible) {
			view.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
		}
		view.setImageViewResource(R.id.weather_icon, weatherNativeIconId);
		view.setTextViewText(R.id.top, title);
		color = colors.foregroundColor;
		if (color != null) {
			view.setTextColor(R.id.top, color);
		}

		Intent intent = IntentFactory.createMainIntent(context);
		intent.addCategory("rain_notification");
		// Carries the home id so the opened screen can show the location the notification refers
		// to.
		String locationId = this.locationManager.resolveHomeId();
		intent.putExtra("locationId", locationId);
		PendingIntent contentIntent = PendingIntentFactory.getActivity(context, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		if (!TextUtils.isEmpty(text)) {
			view.setTextViewText(R.id.bottom, text);
			color = colors.shadowColor;
			if (color != null) {
				view.setTextColor(R.id.bottom, color);
			}
		}
		builder.setContent(view);

		builder.setContentTitle(title);
		builder.setContentText(text);
		Notification notification = builder.build();

		// The fixed id 32 makes each new rain notification replace the previous one.
		notificationManager.notify(32, notification);
		Analytics2.logEvent("morning_rain_notification", null);
	}

	private void unregisterScreenReceiver() {
		if (screenReceiver == null)return;
		context.unregisterReceiver(screenReceiver);
		screenReceiver = null;
	}

	/**
	 * The screenReceiver field marks whether setup has already been done, so repeated option
	 * changes do not repeat scheduling or registration.
	 */
	private void updateControllerState() {
		boolean isFeatureOn = FeatureFlags.umbrella.isEnabled();
		Logger.infoFormat(TAG, "updateControllerState: enabled=%b, started=%b", isFeatureOn, started);
		if (isFeatureOn && started) {
			if (screenReceiver != null) return;
			if (hasFixedHome()) {
				scheduleNextCheck();
			}
			registerScreenReceiver();
		} else {
			// The notification is always removed when turned off; the alarm, queued work and
			// receiver are cleared only if setup had registered a receiver.
			cancelNotification();
			if (screenReceiver == null) return;
			cancelAutomaticAlarm();
			WeatherUpdateWorker.cancel(context);
			unregisterScreenReceiver();
		}
	}

	/**
	 * Creates a pending intent to receive AlarmManager message scheduling next rain check.
	 */
	private static PendingIntent createAlarmPendingIntent(Context context) {
		Intent intent = new Intent(context, CheckAlarmReceiver.class);
		intent.setPackage(context.getPackageName());
		// Used both to schedule and to cancel, so the intent and request code must match for the
		// cancel to find the alarm.
		return PendingIntentFactory.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Hide notification
	 */
	private void cancelNotification() {
		Logger.debug(TAG, "cancelNotification");
		// Removal goes through the same receiver that the noon alarm uses, with a "cancel" action.
		Intent intent = new Intent(context, CancelNotificationReceiver.class);
		intent.setAction("cancel");
		context.sendBroadcast(intent);
	}

	private void cancelAutomaticAlarm() {
		PendingIntent pendingIntent = createAlarmPendingIntent(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Starts with the main weather's phrase, then adds each other slot's weather type. Example:
	 * main thunderstorm, slot 1 rain, slot 3 hail, main not the peak gives "Thunderstorm expected.
	 * Rain. Hail".
	 */
	private String buildSummaryText(RainSlots rainSlots) {
		StringBuilder sb = new StringBuilder();
		sb.append(getExpectedText(rainSlots.getMainWeather()));
		for (int i = 0; i < rainSlots.slotWeather.length; i++) {
			MomentWeather weather = rainSlots.slotWeather[i];
			if (weather == null || weather == rainSlots.getMainWeather()) {
				continue;
			}
			// When the main weather is also the peak, slot 1 is skipped.
			if (i == 1 && rainSlots.getMainWeather() == rainSlots.getPeakWeather()) {
				continue;
			}
			sb.append(". ");
			sb.append(getWeatherTypeText(weather));
		}
		return sb.toString();
	}

	private String getExpectedText(MomentWeather weather) {
		// Thunderstorm is checked before hail, so a thunderstorm with hail is reported as a
		// thunderstorm.
		if (weather.sky.thunderstorm.have()) {
			return Localizer.get("Thunderstorm expected");
		}
		else if (weather.sky.precipitation.isHail()) {
			return Localizer.get("Hail expected");
		}
		else {
			return Localizer.get("Rain expected");
		}
	}

	private String getTimeOfDayText(long startTime) {
		// Index 0 to 3 mean morning, daytime, evening and night; any other value falls through to
		// night.
		int index = RainSlots.getTimeOfDayIndex(startTime);
		if (index == 0) {
			return Localizer.get("In the morning");
		} else if (index == 1) {
			return Localizer.get("During the daytime");
		} else if (index == 2) {
			return Localizer.get("In the evening");
		} else {
			return Localizer.get("At night");
		}
	}

	private String getWeatherTypeText(MomentWeather weather) {
		if (weather.sky.thunderstorm.have()) {
			return Localizer.get("Thunderstorm");
		}
		else if (weather.sky.precipitation.isHail()) {
			return Localizer.get("Hail");
		}
		else {
			return Localizer.get("Rain");
		}
	}

	/**
	 * Storing the time before scheduling makes isCheckDue() false for the rest of today, so the
	 * alarm moves to tomorrow.
	 */
	private void finishRainCheck() {
		Logger.debug(TAG, "doAfterRainCheckFinished");
		GeneralOptions generalOptions = GeneralOptions.INSTANCE;
		generalOptions.setLastRainCheckGmt(System.currentTimeMillis());
		scheduleNextCheck();
	}

	/**
	 * Compares passed moment rain weather and the slot weather at slotIndex by rain probability and puts the strongest
	 * into the slot at slotIndex.
	 */
	private void putStrongestWeather(RainSlots rainSlots, int slotIndex, MomentWeather sample) {
		float precipitation = sample.sky.precipitation.probability;
		MomentWeather existing = rainSlots.slotWeather[slotIndex];
		if (existing == null) {
			rainSlots.slotWeather[slotIndex] = sample;
		}
		else {

			float existingPrecip = existing.sky.precipitation.probability;
			// A sample without probability always replaces the slot; a sample with probability
			// replaces it only if the existing one has a lower, non-NaN value. Example: existing
			// 0.4 and sample 0.7 gives the sample; existing NaN and sample 0.7 keeps the existing
			// one.
			if (Float.isNaN(precipitation)) {
				// use sample because it does not have a probability
				rainSlots.slotWeather[slotIndex] = sample;
			}
			else {
				if (!Float.isNaN(existingPrecip) && precipitation > existingPrecip) {
					rainSlots.slotWeather[slotIndex] = sample;
				}
			}
		}
	}

	/**
	 * Without a forecast only current rain is returned, with no error set.
	 */
	private RainSlots findRain() {
		RainSlots rainSlots = getCurrentRain();
		if (!(getRainLocation().weather.forecast.have())) {
			return rainSlots;
		}
		RainSlots forecastRain = getForecastRain();
		if (rainSlots.getMainWeather() != null) {
			// there is rain now
			int dayTimeIndex = RainSlots.getSlotIndex(rainSlots.getMainWeather());
			MomentWeather existing = forecastRain.slotWeather[dayTimeIndex];
			float currentProbability = rainSlots.getMainWeather().sky.precipitation.probability;
			float existingProbability = existing == null ? Float.NaN : existing.sky.precipitation.probability;
			// Current rain wins its slot unless the forecast already has a higher probability
			// there. Example: current 0.6 against forecast 0.4 replaces it; against 0.8 it keeps
			// the forecast.
			if (Float.isNaN(currentProbability) || Float.isNaN(existingProbability) || existingProbability < currentProbability) {
				forecastRain.setMainWeather(rainSlots.getMainWeather());
				forecastRain.slotWeather[dayTimeIndex] = rainSlots.getMainWeather();
			}
			// If the forecast had no start time in slot 0, current rain gets one so the slot is
			// dated.
			if (forecastRain.startTimes[0] == 0) {
				forecastRain.markCurrentTime();
			}
		}
		if (forecastRain.getMainWeather() == null) {
			// checkForRain() shows this message in test mode.
			forecastRain.error = new RsError("error", "rain not found");
		}
		return forecastRain;
	}

	private RainSlots getCurrentRain() {
		RainSlots rainSlots = new RainSlots();
		MomentWeather weather = getRainLocation().weather.current.weather;
		Precipitation precipitation = weather.sky.precipitation;
		// Counts as rain only when current weather is present and reports rain, hail or a
		// thunderstorm.
		if (weather.getHave() && (precipitation.isRain() || precipitation.isHail() || weather.sky.thunderstorm.have())) {
			rainSlots.setMainWeather(weather);
		}
		return rainSlots;
	}

	private RainSlots getForecastRain() {
		RainSlots rainSlots = new RainSlots();
		ForecastWeather forecastWeather = getRainLocation().weather.forecast;
		List<WeatherInterval> intervals = forecastWeather.getForecastIntervals();

		long startTime = TimeFormat.nowGmt();
		float timezone = getHomeLocationInfo().getTimeZone();

		// The range runs from the interval holding now to the one holding 23:59:24 local time
		// today; -1 for the start falls back to the first interval.
		int startIndex = forecastWeather.findForecastPointIndexForGmt(startTime);
		if (startIndex == -1) startIndex = 0;
		int endIndex = forecastWeather.findForecastPointIndexForGmt(TimeFormat.localToGmt(TimeFormat.dayStart(getLocationTime()) + (long) (23.99f * DateUtils.HOUR_IN_MILLIS), timezone));

		for (int i = startIndex; i < endIndex; i++) {
			WeatherInterval interval = intervals.get(i);
			MomentWeather sample = interval.weather;

			int dayTimeIndex = RainSlots.getSlotIndex(sample);
			if (dayTimeIndex == -1) continue;

			float precipitation = sample.sky.precipitation.probability;
			// Samples below 20% are skipped, while NaN passes. Example: 0.15 is dropped and 0.2 is
			// kept.
			if (!Float.isNaN(precipitation) && precipitation < 0.2f) continue;
			putStrongestWeather(rainSlots, dayTimeIndex, sample);
			// do the same for the 0-index
			putStrongestWeather(rainSlots, 0, sample);


			long start = interval.getStart();
			long startLocal = TimeFormat.toLocalTime(start, getHomeLocationInfo().getTimeZone());
			int index = RainSlots.getTimeOfDayIndex(startLocal);
			// Later intervals in the same time of day overwrite earlier ones, so each entry holds
			// the last matching start.
			rainSlots.startTimes[index] = startLocal;
		}

		return rainSlots;
	}

	private long getNoonGmt() {
		long now = getLocationTime();
		// Local day start plus 12 h is noon in home wall time, still in local millis.
		long dayStart = TimeFormat.getDayStart(now);
		return dayStart + 12 * DateUtils.HOUR_IN_MILLIS;
	}

	private int getNativeIconId(MomentWeather weather) {
		int offset = YoHost.getInstance().getModel().getIconManager().pickNativeIconOffset(weather, false);
		String iconId = "ic_yowindow";
		// -1 means no matching weather icon, so the app icon name is used; getIdentifier() returns
		// 0 if no drawable has that name.
		if (offset != -1) {
			iconId = "weather_icons_color_large_" + IntFormat.format(offset);
		}
		Context context = this.context;
		Resources resources = context.getResources();
		return resources.getIdentifier(iconId, "drawable", context.getPackageName());
	}

	private final LocationInfo getHomeLocationInfo() {
		return LocationInfoCollection.get(locationManager.resolveHomeId());
	}

	/**
	 * Returns the current time at the home location.
	 * @return long
	 */
	private final long getLocationTime() {
		// Shifts the current instant by the home time-zone offset, so hour and day-start
		// calculations on the result give home wall-clock values.
		return TimeFormat.toLocalTime(TimeFormat.now(), getHomeLocationInfo().getTimeZone());
	}

	public Location getRainLocation() {
		ThreadChecks.check();
		// Created once, so the forecast listener is attached only one time.
		if (homeLocation == null) {
			homeLocation = new Location(locationManager, "rainNotification");
			homeLocation.select("#home");
			homeLocation.weather.forecast.onChange.add(forecastListener);
		}
		return homeLocation;
	}

	public boolean isTestMode() {
		return testMode;
	}

	private void onOptionsChanged(Event event) {
		updateControllerState();
	}

	public void setCheckRunning(boolean value) {
		checkRunning = value;
	}

	/**
	 * Queues a weather update and then a notification step as one unique "rain_check" chain. KEEP
	 * means a request is dropped while a chain with that name is still pending.
	 */
	public void enqueueRainWork(long delayMs, String reason) {
		Logger.infoFormat(TAG, "enqueue: after %d sec", delayMs / 1000);
		WorkManager workManager = WorkManager.getInstance(context);
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		Data input = new Data.Builder().putString("reason", reason).build();
		OneTimeWorkRequest weatherUpdate = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
				.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
				.setConstraints(constraints)
				.setInputData(input)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
				.build();
		// When WorkManager is turned off for the device nothing is queued, and no check runs from
		// this path.
		if (Devices.workManagerEnabled) {
			workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, weatherUpdate)
					.then(new OneTimeWorkRequest.Builder(NotificationWorker.class).build())
					.enqueue();
		}
	}

}
