/*
 * Keeps an ongoing status-bar notification with weather for the home location, on behalf of a
 * foreground service. startForegroundNotification posts a minimal placeholder and promotes the
 * service. start() then opens a LocationSession, registers a broadcast receiver and signal and
 * event listeners, sets up background weather auto-update and builds the real notification.
 * Option, moment, night-mode, timer and broadcast events all lead to updateNotificationSafely,
 * which rebuilds the whole notification from the session's moment and the selected forecast item
 * and reposts it under the same id. stop() cancels the notification and removes what start()
 * added.
 */
package app.notification2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.common.DebugFlags;
import app.common.AppContext;
import app.log.Logger;
import app.state.Devices;
import app.diagnostics.Analytics2;
import app.diagnostics.CrashReporter;
import app.host.YoHost;
import app.display.DisplayUtils2;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;
import yo.wallpaper2.FeatureFlags;
import app.sound.DelayTimer;
import app.sound.TimeFormat;
import text.StringUtils;
import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

public class OngoingNotificationController {
	private boolean started;
	private OngoingNotificationService service;
	private NotificationChannel channel;
	private Notification notification;
    /**
     * One-shot timer created in start() and set to null in stop(); handleForecastItemSelected
     * restarts it whenever the shown moment is not live, and its tick returns the moment to live.
     */
    private DelayTimer refreshTimer;
	/**
	 * Forecast item chosen from the notification, passed to NotificationContentBuilder on every
	 * rebuild; liveResetListener sets it back to 0.
	 */
	private int extraItemId = 0;
	/**
	 * Non-null only between start() and stop(); start() throws if it is already set, and stop()
	 * does nothing while it is null.
	 */
	private LocationSession session;
	/**
	 * Static, so the id is logged once per process however many times getNotificationId runs.
	 */
	private static boolean versionLogged;

	public OngoingNotificationController(OngoingNotificationService service) {
		this.started = false;
		this.service = service;
	}

	// The id follows the version code; 30 is used when the version code is invalid
	public static int getNotificationId(Context context) {
		long vc = Devices.INSTANCE.getVersionCode();
		// For example, version code 1234 gives id 1264. Every post, cancel and startForeground
		// call uses this method, so they all address the same notification.
		int nid = (int)vc + 30;
		if (vc < 0) nid = 30;
		if (!versionLogged) {
			Logger.infof("OngoingNotificationController", "buildNotificationId: vc=%d, nid=%d", vc, nid);
			versionLogged = true;
		}
		// In debug builds a negative version code is also reported, but 30 is still returned.
		if (DebugFlags.isDebug && vc < 0) {
			CrashReporter.recordException(new IllegalStateException("Invalid version code - " + vc));
		}
		return nid;
	}

	/**
	 * Static, so the notification can be removed without a controller instance; it also clears the
	 * shared notificationShown flag.
	 */
	public static void cancelNotification(Context context) {
		if (OngoingNotificationService.loggingEnabled) {
			Logger.log("OngoingNotificationController.cancelNotification()");
		}
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(getNotificationId(context));
		notificationShown = false;
	}

	/**
	 * Channel "prima" has default importance but no sound, vibration or badge; every notification
	 * in this class is posted to it.
	 */
	private NotificationChannel createNotificationChannel() {
		NotificationManager mng = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		String name = service.getResources().getString(R.string.temperature_in_status_bar);
		NotificationChannel channel = new NotificationChannel("prima", name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setShowBadge(false);
		channel.setSound(null, null);
		channel.setVibrationPattern(null);
		mng.createNotificationChannel(channel);
		return channel;
	}

	private EventListener<Event> optionsListener = (Event value) -> {
		onOptionsChanged(value);
	};

	private EventListener<Event> remoteConfigListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The forecast only updates automatically when auto-update is enabled as in start()
			// and the forecast is visible.
			if (DebugFlags.INSTANCE.isTest()) return;
			LocationWeather weather = session.getLocation().weather;
			CurrentWeather current = weather.current;
			ForecastWeather forecast = weather.forecast;
			// Same rule as in start(). Example: with aggressive download not allowed and the
			// remote flag true, the result is false, so current and forecast both stop
			// auto-updating.
			boolean yes = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
			current.setAutoUpdate(yes);
			forecast.setAutoUpdate(yes && FeatureFlags.isShowForecast());
		}
	};

	/**
	 * When the notification is switched off in settings, option changes are logged and ignored.
	 */
	private void onOptionsChanged(Event value) {
		if (!FeatureFlags.isShowNotification()) {
			Logger.info("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
			return;
		}
		updateNotificationSafely();
	}
	
	private EventListener<DeltaEvent> momentListener = new EventListener<DeltaEvent>() {
		@Override
		public void onEvent(DeltaEvent event) {
			MomentModelDelta delta = (MomentModelDelta)event.delta;
			// Only deltas that touch everything, the weather, the day or the location rebuild the
			// notification; any other moment change is ignored.
			if (delta.all || delta.weather || delta.day || delta.location != null) {
				Moment moment = session.getMoment();
				// The session's moment takes the model moment's time zone before apply(), so shown
				// times follow the selected location's zone.
				moment.setTimeZone(session.getMomentModel().moment.getTimeZone());
				moment.setTimeZone(session.getMomentModel().moment.getTimeZone());
				moment.apply();
				if (!FeatureFlags.isShowNotification()) {
					Logger.info("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
					return;
				}
				updateNotificationSafely();
			}
		}
	};

	/**
	 * Fired by refreshTimer after its delay: clears the selected item, puts the moment back to
	 * live and rebuilds.
	 */
	private final EventListener<Event> liveResetListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			log("onResetToLiveTick: ");
			extraItemId = 0;
			Moment moment = session.getMoment();
			moment.goLive();
			moment.apply();
			updateNotificationSafely();
		}
	};
	
	/**
	 * Returns true when the location id or item id extra is missing, after recording it; otherwise
	 * it returns false once the notification is rebuilt. A date takes precedence over a time: with
	 * both extras only the day is set, and with neither the moment goes live.
	 */
	private boolean handleForecastItemSelected(Intent intent) {
		long t = System.currentTimeMillis();
		String locationId = intent.getStringExtra("locationId");
		StringUtils.assertNotNull(locationId, "Ouch!");
		if (locationId == null) {
			CrashReporter.recordException(new IllegalArgumentException("location id NOT set"));
			return true;
		}
		// A parsed value of 0 counts as absent and sends control to the next branch.
		long selectedDay = TimeFormat.parseDate(intent.getStringExtra("date"));
		long selectedTime = TimeFormat.parseTime(intent.getStringExtra("time"));
		Moment moment = session.getMoment();

		if (selectedDay != 0) {
            // The day is only set when it differs or the moment is still live (not on a chosen
            // day), which avoids needless recalculation.
            if (TimeFormat.daysBetween(moment.getLocalTime(), selectedDay) != 0 || moment.isLive()) {
    			moment.setLocalDay(selectedDay);
    		}
		} else if (selectedTime != 0) {
			if (moment.getLocalTimeMs() != selectedTime) {
				moment.setLocalTime(selectedTime);
			}
		}
		else if (!moment.isLive()) {
			moment.goLive();
		}

		// A missing item id ends handling after the moment fields may have changed but before
		// apply(), so those changes are not applied here.
		StringUtils.assertTrue(intent.hasExtra("extra_item_id"), "Ouch!");
		if (!intent.hasExtra("extra_item_id")) {
			CrashReporter.recordException(new IllegalArgumentException("onIntent: selected item id missing"));
			return true;
		}

		extraItemId = intent.getIntExtra("extra_item_id", -1);
		StringUtils.assertFalse(extraItemId == -1, "Ouch!");
		moment.apply();

		if (DebugFlags.INSTANCE.isVerboseLog()) Logger.infof("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);
		// Every new non-live selection starts the delay over from zero; selecting a live item
		// stops a running timer, so no reset to live follows.
		if (!moment.isLive()) {
			refreshTimer.reset();
			refreshTimer.start();
		}
		else if (refreshTimer.isRunning()) {
			refreshTimer.stop();
		}

		updateNotificationSafely();
		
		return false;
	}

	/**
	 * UPDATE clears the host's startup flag before rebuilding. Block-state broadcasts rebuild only
	 * when notifications become unblocked, and the channel broadcast only for the "prima" channel.
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if ("yo.notification.UPDATE".equals(action)) {
			YoHost.getInstance().startupFlag = false;
			updateNotificationSafely();
			return;
		}
		else if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
			if (handleForecastItemSelected(intent)) return;
		}
		else if (NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED.equals(action)) {
			boolean areBlocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
			if (!areBlocked) {
				updateNotificationSafely();
			}
		}
		else if (NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(action)) {
			String channelID = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
			boolean areBlocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
			if ("prima".equals(channelID) && !areBlocked) {
				updateNotificationSafely();
			}
		}
	}

	/**
	 * Registered on the application context in start() and unregistered and set to null in stop().
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive: intent=%s", intent);
			handleIntent(intent);
		}
	};

	/**
	 * Screen-on handler: removes any download delay, and for providers limited in background
	 * starts a load with 1000 * 60 * 5 = 300000 ms as its second argument. Forecast is handled the
	 * same way only when the forecast is shown.
	 */
	private EventListener<Event> resetDownloadDelayListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationWeather lw = session.getLocation().weather;
			CurrentWeather current = lw.current;
			current.setDownloadDelay(0);
			if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
				current.loadWeather(true, 1000 * 60 * 5, false);
			}
			if (FeatureFlags.isShowForecast()) {
				ForecastWeather forecast = session.getLocation().weather.forecast;
				forecast.setDownloadDelay(0);
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
					forecast.loadWeather(true, 1000 * 60 * 5, false);
				}
			}
		}
	};

	/**
	 * Night-mode changes rebuild the notification.
	 */
	private EventListener<Event> refreshListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			updateNotificationSafely();
		}
	};

	/**
	 * Screen-off handler and counterpart of the screen-on one: applies the remote-config delay
	 * only to weather whose last provider is limited in background, leaving others untouched.
	 */
	private EventListener<Event> applyDownloadDelayListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
			LocationWeather lw = session.getLocation().weather;
			CurrentWeather current = lw.current;
			if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
				current.setDownloadDelay(delay);
			}
			if (FeatureFlags.isShowForecast()) {
				ForecastWeather forecast = session.getLocation().weather.forecast;
				if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
					forecast.setDownloadDelay(delay);
				}
			}
		}
	};

	/**
	 * Needs no session, so it can be posted before start(): minimum priority, secret visibility,
	 * an empty custom layout and a fixed title.
	 */
	private Notification postInitialStubNotification() {
		if (OngoingNotificationService.loggingEnabled) {
			Logger.log("OngoingNotificationController.postInitialStubNotification()");
		}
		NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
		int apiVersion = Build.VERSION.SDK_INT;
		b.setPriority(NotificationCompat.PRIORITY_MIN);
		
		b.setCategory(Notification.CATEGORY_STATUS);
		b.setVisibility(NotificationCompat.VISIBILITY_SECRET);
		b.setAutoCancel(false);
		b.setOnlyAlertOnce(true);
		b.setOngoing(true);

		if (apiVersion >= 26) b.setChannelId("prima");
		RemoteViews rv = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);
		b.setContent(rv);

		b.setSmallIcon(R.drawable.ic_yowindow_transparent);
		b.setContentTitle("YoWindow");
		b.setContentText("");
		Notification n = b.build();

		// Posted under the same id as updateNotification, so the first real update replaces this
		// notification.
		nm.notify(getNotificationId(service), n);
		notificationShown = true;

		return n;
	}

	/**
	 * Only NotificationBuildException is caught and reported; any other exception still reaches
	 * the caller.
	 */
	private void updateNotificationSafely() {
		try {
			updateNotification();
		}
		catch (NotificationBuildException e) {
			CrashReporter.recordException(e);
		}
	}

	/**
	 * Only when Devices reports that vendor: reads a field of the Notification by reflection and
	 * calls a setter on the object it holds. Any reflection failure leaves the notification
	 * unchanged.
	 */
	private void applyMiuiIcon(Notification n) {
		if (!Devices.INSTANCE.getXiaomi()) {
			return;
		}
		try {
			Field field = n.getClass().getDeclaredField("extraNotification");
			Class<?> cls = Class.forName("android.app.MiuiNotification");
			Method m1 = cls.getMethod("setCustomizedIcon", boolean.class);
			Object miuiNotification = field.get(n);
			m1.invoke(miuiNotification, true);
		}
		catch (Exception e) {
			// The MIUI extension is optional; failures are ignored
		}
	}

	/**
	 * Checked wrapper for a NullPointerException from the builder, so callers must handle a failed
	 * build.
	 */
	private class NotificationBuildException extends Exception {};

	/**
	 * Returns null without posting while a startup error is set. Priority is high unless that flag
	 * is off, visibility follows the lock-screen option, and on API 24 and later the notification
	 * is a group summary. Content comes from NotificationContentBuilder, using the forecast option
	 * and extraItemId.
	 */
	private Notification updateNotification() throws NotificationBuildException {
		if (OngoingNotificationService.loggingEnabled) {
			Logger.log("OngoingNotificationController.updateNotification()");
		}

		if (AppContext.startupError != null) return null;
		long startTime = System.currentTimeMillis();
		NotificationManager nm = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
		int priority = NotificationCompat.PRIORITY_HIGH;
		if (!FeatureFlags.highPriority.isEnabled()) priority = NotificationCompat.PRIORITY_MIN;
		int apiVersion = Build.VERSION.SDK_INT;
		b.setPriority(priority);
		b.setCategory(Notification.CATEGORY_STATUS);
		if (apiVersion >= 26) b.setChannelId("prima");
		b.setVisibility(FeatureFlags.isShowOnLockScreen() ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);

		if (Build.VERSION.SDK_INT >= 24) {
			b.setGroup("ongoing");
			b.setGroupSummary(true);
		}

		NotificationContentBuilder nb = new NotificationContentBuilder(service, session);
		nb.setForecastVisible(FeatureFlags.isShowForecast());
		nb.setSelectedItemId(extraItemId);
		nb.apply(b);

		b.setAutoCancel(false);
		b.setOnlyAlertOnce(true);
		b.setOngoing(true);

		Notification n;
		try {
            n = b.build();
        }
        catch (NullPointerException e) {
            // When the build fails, nothing is posted and the previous notification stays.
            throw new NotificationBuildException();
        }
		applyMiuiIcon(n);

		if (DebugFlags.INSTANCE.isVerboseLog()) Logger.infof("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - startTime);

		boolean notificationsEnabled = DisplayUtils2.areNotificationsEnabled(service);
		boolean notificationChannelEnabled = DisplayUtils2.isNotificationChannelEnabled(service, "prima");

		// Missing means app notifications or the "prima" channel are disabled. Only a change acts:
		// becoming missing resets the next "temperatureNotificationMissing" offer, recovering logs
		// an analytics event, and the stored flag is updated so each change is handled once.
		boolean missing = !notificationsEnabled || !notificationChannelEnabled;
		if (FeatureFlags.isNotificationMissing() != missing) {
			if (missing) GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
			else Analytics2.logEvent("temperature_notification_recovered", null);
			FeatureFlags.setNotificationMissing(missing);
		}

		long nmStartTime = System.currentTimeMillis();
		int nid = getNotificationId(service);
		// A disabled option is asserted and reported here, and the notification is then posted
		// anyway.
		StringUtils.assertTrue(FeatureFlags.isShowNotification(), "Disabled!");
		if (!FeatureFlags.isShowNotification()) {
			CrashReporter.recordException(new RuntimeException("Notification is disabled in settings"));
		}
		nm.notify(nid, n);
		notificationShown = true;

		Logger.infof("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - nmStartTime);

		return n;
	}

	/**
	 * Cancels first, then removes the moment listener and turns auto-update off before the session
	 * is disposed, and finally unregisters the receiver, signals, option and remote-config
	 * listeners and the timer.
	 */
	public void stop() {
		if (session == null) return;
		cancelNotification(service);
		notification = null;

		LocationWeather lw = session.getLocation().weather;
		CurrentWeather current = lw.current;
		ForecastWeather forecast = lw.forecast;
		MomentModel mm = session.getMomentModel();
		mm.onChange.removeListener(momentListener);

		current.setAutoUpdate(false);
		forecast.setAutoUpdate(false);

		session.dispose();
		session = null;

		service.getApplicationContext().unregisterReceiver(intentReceiver);
		intentReceiver = null;
		YoHost.getInstance().screenOnSignal.remove(resetDownloadDelayListener);
		YoHost.getInstance().screenOffSignal.remove(applyDownloadDelayListener);
		YoHost.getInstance().nightModeSignal.remove(refreshListener);
		YoModel.options.onChange.removeListener(optionsListener);
        YoModel.remoteConfig.getOnChange().removeListener(remoteConfigListener);

		refreshTimer.onTick.removeListener(liveResetListener);
        refreshTimer.stop();
        refreshTimer = null;
	}


	/**
	 * On API 26 and later the channel is created first, because posting to "prima" needs it; the
	 * stub then goes to startForeground under the shared id.
	 */
	public void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			channel = createNotificationChannel();
		}
		notification = postInitialStubNotification();

		if (OngoingNotificationService.loggingEnabled) {
			Logger.log("OngoingNotificationController.onCreate(), before startForeground()");
		}
		int fakeNote = OngoingNotificationController.getNotificationId(service);
		service.startForeground(fakeNote, notification);
	}

	/**
	 * A null intent is ignored. Only UPDATE rebuilds, and unlike the broadcast path it leaves the
	 * host's startup flag alone.
	 */
	public void handleStartIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("yo.notification.UPDATE".equals(action)) {
			updateNotificationSafely();
		}
	}

	public void start() {
		if (OngoingNotificationService.loggingEnabled) {
			Logger.log("OngoingNotificationController.start()");
		}

		// With a startup error nothing is set up, so session stays null and a later stop() does
		// nothing.
		if (AppContext.startupError != null) {
			return;
		}
		
		if (session != null) throw new RuntimeException("OngoingNotificationController already started");
		session = new LocationSession();
        Location location = session.getLocation();
        LocationWeather lw = location.weather;
		CurrentWeather current = lw.current;
		ForecastWeather forecast = lw.forecast;
		MomentModel mm = session.getMomentModel();
		IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
		filter.addAction("yo.notification.UPDATE");
		filter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
		filter.addAction(NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED);
		service.getApplicationContext().registerReceiver(intentReceiver, filter);

		YoHost.getInstance().screenOnSignal.add(resetDownloadDelayListener);
		YoHost.getInstance().screenOffSignal.add(applyDownloadDelayListener);
		YoHost.getInstance().nightModeSignal.add(refreshListener);

		// The moment listener is attached before the home location is selected, so a change that
		// selection produces in the moment model can reach it.
		mm.onChange.addListener(momentListener);
		location.select("#home");
		// When scheduled downloads are on, current and forecast are loaded from cache right away.
		boolean schedule = Devices.workManagerEnabled && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");

		// Test runs skip all weather setup. Otherwise both updaters run in background mode with
		// long retry intervals, and forecast auto-update also needs the forecast to be shown.
		if (!DebugFlags.INSTANCE.isTest()) {
			if (schedule) {
				LocationManager lm2 = YoHost.getInstance().getModel().getLocationManager();
				lm2.updateWeatherFromCache(location.getId(), "current");
				lm2.updateWeatherFromCache(location.getId(), "forecast");
			}
			boolean isEnabled = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() || !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
            WeatherUpdater updater = current.getAutoUpdater();
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            updater.background = true;
            current.setAutoUpdate(isEnabled);
            updater = forecast.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecast.setAutoUpdate(isEnabled && FeatureFlags.isShowForecast());
		}

		// Builds the first real notification right away, replacing the stub.
		try {updateNotification();} catch (NotificationBuildException e) {
			CrashReporter.recordException(e);
		}

		// 300000 ms is five minutes; the timer is only started from handleForecastItemSelected.
		refreshTimer = new DelayTimer(300000L, 1);
		refreshTimer.onTick.addListener(liveResetListener);

		// Added last, after the session and timer exist, because remoteConfigListener reads the
		// session.
		YoModel.options.onChange.addListener(optionsListener);
        YoModel.remoteConfig.getOnChange().addListener(remoteConfigListener);
	}
	
	private void log(String msg, Object...args) {
		Logger.log("OngoingNotificationController::" + String.format(msg, args));
	}

	/**
	 * Static and shared: true after any post, false after cancelNotification.
	 */
	static public boolean notificationShown;
}
