/*
 * Shows a running alarm inside the main screen and turns the user's choice into alarm state
 * broadcasts. handleAlarmIntent or handleAlarmInstance loads the AlarmInstance, registers a
 * receiver for deskclock.ALARM_DONE, shows a notification on the UI thread and posts the snooze
 * panel to the GL thread. The panel's result snoozes or dismisses the alarm by broadcasting a
 * state change, and pause snoozes any open alarm. alarmInstance is the shared state, and snooze,
 * dismiss and the done broadcast each clear it. A wake timer releases the alarm wake lock once the
 * screen has gone untouched for the system screen-off timeout.
 */
package app.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import alarms.AlarmInstance;

import app.animals.AlarmNotifier;
import app.common.DebugFlags;
import app.diagnostics.CrashReporter;
import app.host.YoHost;
import app.landscape.organizer2.BaseHostController;
import app.power.TraceLog;
import app.snooze.SnoozePanel;
import app.sound.DelayTimer;
import app.util.ThreadChecks;

import text.StringUtils;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

import java.util.concurrent.TimeUnit;

public class MainAlarmController {

    private final MainFragment activityHost;
    /**
     * The alarm being shown, or null when none is active.
     */
    private AlarmInstance alarmInstance;
    private BroadcastReceiver receiver;
    private DelayTimer wakeTimer;
    /**
     * Runs when the wake timer fires. If the screen was touched within the timeout, it waits out
     * the rest of that time; otherwise it releases the wake lock. For example, with a 60000 ms
     * timeout and a last touch 20000 ms ago, 40000 ms remain, so the timer restarts for 40 s.
     */
    private rs.lib.mp.event.EventListener wakeTimerListener =
            new rs.lib.mp.event.EventListener<Event>() {

                @Override
                public void onEvent(Event events) {
                    // Ignores a tick that arrives after stopWakeTimer has cleared the timer.
                    if (wakeTimer == null) {
                        return;
                    }

                    log("onWakeTimerTick::onEvent");
                    stopWakeTimer();
                    // With no wake lock held there is nothing to release, so the timer is not
                    // restarted.
                    if (!getMainActivity().isWakeLockHeld()) {
                        return;
                    }

                    // check if host is touched recently
                    long timeoutMs = snoozeTimeout;
                    long lastTouchTimeMs = activityHost.getLastTouchTime();
                    long now = System.currentTimeMillis();
                    long screenOffInMs = now - lastTouchTimeMs;
                    long sleepMs = timeoutMs - screenOffInMs;
                    if (screenOffInMs < timeoutMs) {
                        startWakeTimer(sleepMs);
                        return;
                    }

                    getMainActivity().releaseAlarmWakeLock();
                }
            };

    /**
     * Fires when the snooze panel changes. It unsubscribes itself, then hands the result to the UI
     * thread, where snooze and dismiss run their thread check.
     */
    private final EventListener<Object> promptListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object event) {
            SnoozePanel prompt = getHostModel().getGlView().getScreen().getSnoozePanel();
            prompt.changeEvent.removeListener(promptListener);
            int result = prompt.result;
            log("onAlarmPromptFinish: result=%d", result);
            getMainActivity().runOnUiThread(
                    () -> handlePromptResult(result)
            );
        }

        private void handlePromptResult(int result) {
            // The fragment may be gone or the alarm already ended while the panel was up, so such
            // a result is dropped.
            if (activityHost.isDisposed()) {
                return;
            }

            if (alarmInstance == null) {
                return;
            }

            // Result 1 snoozes and finishes the activity, result 2 dismisses, and other values do
            // nothing.
            if (result == 1) {
                snoozeAlarm("MAIN_DIALOG");
                getMainActivity().finish();
            } else if (result == 2) {
                dismissAlarm("MAIN_DIALOG");
            }
        }
    };
    private AlarmNotifier notifier;
    /**
     * Replaced in the constructor by the system screen-off timeout.
     */
    private long snoozeTimeout = 10_000;

    public MainAlarmController(MainFragment host) {
        this.activityHost = host;

        this.notifier = new AlarmNotifier(host.getActivity());

        // get system setting - screen off timeout
        snoozeTimeout = Settings.System.getLong(getMainActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        // -1 is the default passed to getLong for a setting that cannot be read, and one minute is
        // used in its place.
        if (snoozeTimeout == -1) {
            snoozeTimeout = TimeUnit.MINUTES.toMillis(1);
        }
    }

    private void onAlarmDone(Intent intent) {
        log("onAlarmDone: %s", intent.getStringExtra("reason"));
        // The receiver is dropped first, so no further done broadcasts arrive.
        unregisterReceiver();

        if (alarmInstance == null) {
            log("onAlarmDone: NO current alarm running!");
            return;
        }
        alarmInstance = null;

        // The panel lives on the GL thread, so closing it is posted there.
        getHostModel().getThreadController().post(
                () -> stopPlayback()
        );
        notifier.hide();
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }
    }

    private void registerReceiver() {
        // Registers at most once; unregisterReceiver clears the field so a later alarm can
        // register again.
        if (receiver != null) return;
        log("registerReceiver");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("deskclock.ALARM_DONE".equals(intent.getAction())) {
                    onAlarmDone(intent);
                }
            }
        };
        Context context = activityHost.requireActivity();
        IntentFilter filter = new IntentFilter("deskclock.ALARM_DONE");
        context.registerReceiver(receiver, filter);
    }

    private void snoozeAlarm(String reason) {
        log("snoozeAlarm: %s", reason);
        ThreadChecks.checkThread();
        notifier.hide();
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }
        // Built from alarmInstance before the field is cleared, with state 4 and a reason such as
        // SNOOZE_PAUSE.
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + reason, alarmInstance, 4);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    private void startWakeTimer(long delayMs) {
        log("startWakeTimer: %d sec", delayMs / 1000);
        // Any running timer is stopped first, so only one wake timer exists at a time.
        stopWakeTimer();
        wakeTimer = new DelayTimer(delayMs, 1);
        wakeTimer.onTick.addListener(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer != null) {
            log("stopWakeTimer");
            wakeTimer.stop();
            wakeTimer.onTick.removeListener(wakeTimerListener);
            wakeTimer = null;
        }
    }

    private void unregisterReceiver() {
        if (receiver == null) return;
        log("unRegisterReceiver");
        activityHost.getActivity().unregisterReceiver(receiver);
        receiver = null;
    }


    private void stopPlayback() {
        // Skipped once the fragment is disposed, because the GL view may be gone.
        if (activityHost.isDisposed()) {
            return;
        }
        SnoozePanel prompt = getHostModel().getGlView().getScreen().getSnoozePanel();
        if (prompt.isShown()) {
            prompt.cancel();
        }
    }

    private void dismissAlarm(String source) {
        log("dismissAlarm()");
        ThreadChecks.checkThread();
        notifier.hide();
        // State 7 with a reason such as DISMISS_MAIN_DIALOG. If the wake lock is still held, the
        // screen keeps it for one full screen-off timeout before the touch check runs.
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + source, alarmInstance, 7);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        if (getMainActivity().isWakeLockHeld()) {
            startWakeTimer(snoozeTimeout);
        }
    }

    private void handleAlarmStart(long alarmId) {
        registerReceiver();

        // The receiver is already registered even when this lookup returns null.
        alarmInstance = AlarmInstance.getInstance(getMainActivity().getContentResolver(), alarmId);
        log("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmId);
        if (alarmInstance == null) {
            return;
        }

        StringUtils.requireNotNull(getHostModel().getThreadController(), "GL thread controller is null");

        getMainActivity().runOnUiThread(
                () -> showAlarmNotification()
        );

        // If the GL thread is not ready, the problem is reported and the panel is not shown,
        // although the notification was already posted.
        if (!getHostModel().isGlThreadReady()) {
            CrashReporter.Companion.report(new IllegalStateException("GL thread is not ready yet"));
            return;
        }

        getHostModel().getThreadController().post(
                () -> startPlayback()
        );
    }

    private void startPlayback() {
        if (activityHost.isDisposed()) {
            return;
        }
        SnoozePanel prompt = getHostModel().getGlView().getScreen().getSnoozePanel();
        prompt.changeEvent.addListener(promptListener);
        prompt.show();
    }

    /**
     * Only releases the wake lock if it is held; nothing here finishes the activity.
     */
    public void finishActivityIfNeeded() {
        if (getMainActivity().isWakeLockHeld()) {
            getMainActivity().releaseAlarmWakeLock();
        }
    }

    /**
     * Leaving the screen drops the timer and receiver, snoozes any open alarm and closes the panel
     * on the GL thread.
     */
    public void pause() {
        stopWakeTimer();
        unregisterReceiver();
        if (alarmInstance != null) {
            snoozeAlarm("PAUSE");
            getHostModel().getThreadController().post(
                    () -> stopPlayback()
            );
        }
    }

    /**
     * Releases the notifier, the wake timer and the receiver, but leaves alarmInstance and the
     * wake lock untouched.
     */
    public void dispose() {
        if (DebugFlags.isDebug) {
            log("dispose");
        }
        notifier.hide();
        notifier.dispose();
        stopWakeTimer();
        unregisterReceiver();
    }

    public void handleAlarmIntent(Intent intent) {
        // Callers must wait until the host has finished loading, because the GL thread controller
        // is used right away.
        if (!YoHost.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        // _id carries the alarm instance id, and an intent without it is ignored.
        if (!intent.hasExtra("_id")) {
            log("handleAlarmIntent(), alarm intent has NO alarm instance id");
            return;
        }

        long alarmId = intent.getLongExtra("_id", -1);
        handleAlarmStart(alarmId);
    }

    public void handleAlarmInstance(AlarmInstance instance) {
        if (!YoHost.getInstance().isLoadFinished()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }

        handleAlarmStart(instance.id);
    }

    private void log(String pattern, Object... args) {
        TraceLog.log("MainAlarmController::" + pattern, args);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) activityHost.getActivity();
    }

    private BaseHostController getHostModel() {
        return activityHost.getWin();
    }

    private void showAlarmNotification() {
        notifier.show(alarmInstance);
    }

    public boolean isAlarmServiceRunning() {
        return AlarmService.isRunning();
    }

}
