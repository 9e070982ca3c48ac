/*
 * Decides whether the ongoing-notification foreground service should run, and starts or stops it
 * to match. Each hook (activity, boot, alarm, options, permission, host stop) calls
 * updateServiceState with a source label. That method compares the wanted state with the cached
 * running flag, and only a change sends an Intent and dispatches stateEvent. On Android 12+,
 * starts from boot or alarm are guarded. If a foreground start from boot is refused,
 * OngoingNotificationServiceReceiver schedules a retry alarm.
 */
package yo.host.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import yo.wallpaper2.FeatureFlags
import app.service.ForegroundServiceChecks
import session.Session
import app.display.DisplayUtils2
import rs.lib.mp.event.Signal
import app.host.YoHost

import app.common.Log2
import app.diagnostics.CrashReporter
import app.common.AppContext
import app.common.DebugFlags
import app.log.Logger
import yo.lib.mp.model.YoModel
import app.state.Devices

class OngoingNotificationServiceController : Session() {
    /**
     * Last state this controller asked for, not a reading of the service itself;
     * updateServiceState returns early while it equals the wanted state.
     */
    var running = false
        private set

    /**
     * Dispatched with null after each start or stop request that went through.
     */
    @JvmField
    val stateEvent = Signal<Any?>()

    /**
     * Prevents a second start while OngoingNotificationService reports that it is already running.
     */
    private fun canStartService(): Boolean {
        if (!OngoingNotificationService.running) {
            return true
        }
        Logger.info("OngoingNotificationServiceController", "OngoingNotificationService is already running")
        return false
    }

    private fun startService(context: Context, intent: Intent) {
        if (!canStartService()) {
            return
        }
        ContextCompat.startForegroundService(context, intent)
    }

    override fun onActivity() {
        updateServiceState(true, "activity")
    }

    fun onBoot() {
        updateServiceState(true, "boot")
    }

    fun requestStop() {
        updateServiceState(false, "host")
    }

    fun onOptionsChanged() {
        updateServiceState(true, "options")
    }

    fun onPermissionChanged() {
        updateServiceState(true, "permission")
    }

    fun onAlarm() {
        Log2.info("OngoingNotificationServiceController", "onStartServiceAlarm")
        updateServiceState(true, "alarm")
    }

    /**
     * Starts or stops the service when the wanted state differs from the current one.
     */
    fun updateServiceState(isStarting: Boolean, source: String) {
        // Wanted state: the debug flag is off, options are not yet loaded or the notification
        // feature is on, there is no startup error, notifications are enabled and the device is
        // allowed.
        val shouldRun = !DebugFlags.disabled &&
            (!YoModel.options.isLoaded || FeatureFlags.isShowNotification) &&
            AppContext.startupError == null &&
            DisplayUtils2.areNotificationsEnabled(AppContext.getContext()) &&
            Devices.isAllowed
        val sdk = Build.VERSION.SDK_INT
        if (running == shouldRun) {
            return
        }
        if (shouldRun && sdk >= 31) {
            Logger.info("OngoingNotificationServiceController", "updateServiceState: staring in foreground $isStarting")
        }
        // On API 31+, a start is attempted only when isStarting is true. With isStarting false and
        // shouldRun true, nothing happens and running stays false.
        if (sdk >= 31 && !isStarting && shouldRun) {
            return
        }
        Logger.debug("updateServiceState: reason=" + source + ", isStarting=" + shouldRun + ", optionsLoaded=" + YoModel.options.isLoaded)
        // Set before the start attempt; a failed guarded start resets it to false so that a later
        // call can try again.
        running = shouldRun
        val context = YoHost.instance.context
        val intent = Intent(context, OngoingNotificationService::class.java)
        if (shouldRun) {
            Logger.debug("starting service")
            // Only boot and alarm starts are wrapped in the try; for example, source "options" on
            // API 33 calls startService directly.
            val fromBootOrAlarm = "boot" == source || "alarm" == source
            if (sdk >= 31 && fromBootOrAlarm) {
                try {
                    startService(context, intent)
                    if ("alarm" == source) {
                        CrashReporter.recordException(RuntimeException("Successfully started service from alarm"))
                    }
                } catch (e: IllegalStateException) {
                    Log2.logSevere(e)
                    if ("alarm" == source) {
                        CrashReporter.recordException(RuntimeException("Problem starting service from alarm"))
                    } else {
                        CrashReporter.recordException(e)
                        // A refused foreground start from boot schedules an exact alarm about one
                        // second later, and its receiver calls onAlarm to retry.
                        if (ForegroundServiceChecks.isForegroundServiceStartNotAllowed(e)) {
                            OngoingNotificationServiceReceiver.scheduleAlarm(context)
                        }
                    }
                    running = false
                    return
                }
            } else {
                startService(context, intent)
            }
        } else {
            Logger.debug("stopping service")
            context.stopService(intent)
        }
        stateEvent.dispatch(null)
    }

    fun refresh() {
        onOptionsChanged()
    }
}
