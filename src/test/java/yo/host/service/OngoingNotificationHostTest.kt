/*
 * Checks the ongoing status-bar notification that OngoingNotificationService posts, with the host
 * loaded through HostStart and London as the fixed home. Each test builds the service with
 * Robolectric. It then reads back what the shadow NotificationManager recorded, inflating each
 * notification's RemoteViews and gathering their texts, and polls until the expected temperature
 * appears. The expected string comes from the same WeatherUtil formatter the app uses. One test
 * drives the settings screen under a paused looper while the main window runs. Another disables
 * notifications for the app and expects the controller to stop the service.
 */
package yo.host.service

import android.app.Notification
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import yo.host.ui.options.NotificationSettingsActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.host.HostStart
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import yo.activity.ServerStart
import yo.activity.runUntil
import yo.activity.startMainScreen
import yo.lib.mp.model.weather.WeatherUtil
import yo.app.R
import yo.wallpaper2.FeatureFlags

/** What a notification shows: its views' texts, its title and text. */
private fun texts(n: Notification): List<String> {
    val context = RuntimeEnvironment.getApplication()
    // Prefers the collapsed content view and falls back to the big one; a notification with
    // neither gives only its title and text.
    val views = n.contentView ?: n.bigContentView
    // apply inflates the RemoteViews into a throwaway FrameLayout parent so HostStart.texts can
    // walk real TextViews in view-tree order.
    val shown = views?.let { HostStart.texts(it.apply(context, FrameLayout(context))) } ?: emptyList()
    // Title and text extras come after the view texts, and an absent one is skipped.
    return shown + listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
}

/**
 * The status-bar temperature: the foreground service as the host starts it.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private val notifications = HostStart.notifications()

    @Test
    fun showsTheHomeTemperature() {
        // Loading the host first makes the model and London's location info ready before the
        // service is created.
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        val temperature = HostStart.loadLondonWeather(host)
        // startCommand(0, 1) passes no flags and start id 1; the posting itself is waited for
        // below.
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        // A lambda, so each call re-reads every notification recorded so far, updates included.
        val shown = { notifications.allNotifications.flatMap { texts(it) } }
        // Matches by prefix, so a text that begins with the temperature counts; gives up after 5 s
        // and then fails in waitFor.
        HostStart.waitFor(5000) { shown().any { it.startsWith(temperature) } }
        assertTrue(shown().toString(), shown().contains("London"))
        // The service must still be in the foreground after posting.
        assertTrue(!shadowOf(service).isForegroundStopped)
    }
}

/**
 * The option turned off and back on in the settings with the main window open (whose GL thread runs): the
 * service that the phone starts again shows the home's temperature.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class OngoingNotificationMainWindowHostTest : ServerStart() {
    @Test
    fun turnedBackOnShowsTheHomeTemperature() {
        val fragment = startMainScreen(server)
        // The main window's moment model already holds the home weather, so the expected string is
        // taken from it.
        val temperature = WeatherUtil.formatTemperature(fragment.win.landscapeView.locationHolder.momentModel.weather, false, false)
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val settings = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        // The preference fragment is added after setup, so the looper runs until it is found.
        runUntil { settings.supportFragmentManager.findFragmentById(android.R.id.content) is PreferenceFragmentCompat }
        val page = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        val show = page.findPreference<SwitchPreferenceCompat>("show")!!
        show.performClick()
        assertFalse(show.isChecked)
        // Clearing the recorded starts makes nextStartedService below the start caused by turning
        // the option back on, not an earlier one.
        application.clearStartedServices()
        show.performClick()

        // The recorded start intent is replayed into a new service instance, as the phone would
        // start it.
        Robolectric.buildService(OngoingNotificationService::class.java, application.nextStartedService).create().startCommand(0, 1)
        val shown = { HostStart.notifications().allNotifications.flatMap { texts(it) } }
        runUntil { shown().any { it.startsWith(temperature) } }
        // The check is repeated so that a timeout in runUntil fails with the expected temperature
        // and all texts in the message.
        assertTrue("$temperature ${shown()}", shown().any { it.startsWith(temperature) })
    }
}

/**
 * The forecast row: today's item, whose tap goes back to live, shows the home's temperature, once the forecast is in too.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationForecastHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun todayShowsTheHomeTemperature() {
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        val temperature = HostStart.loadLondonWeather(host)
        Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1)
        val context = RuntimeEnvironment.getApplication()
        // each day's texts: its name, then its temperature
        val days = {
            HostStart.notifications().allNotifications.firstNotNullOfOrNull { n ->
                n.contentView?.apply(context, FrameLayout(context))?.findViewById<ViewGroup>(R.id.forecast)
            }?.let { row -> (0 until row.childCount).map { HostStart.texts(row.getChildAt(it)) } } ?: emptyList()
        }
        // Waits for more than one day and for every day after today to have a value other than
        // "?"; today is left out of that check.
        HostStart.waitFor { days().size > 1 && days().drop(1).all { it[1] != "?" } }
        // days()[0][1] is today's second text, its temperature, which must equal the current
        // weather's.
        assertEquals(days().toString(), temperature, days()[0][1])
    }
}

/**
 * Notifications turned off for the app in the system's settings: the next refresh stops the running service.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationDisabledHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun notificationsTurnedOffInTheSystemStopTheService() {
        // checkNotNull fails at once if the loaded host has no notification controller.
        val controller = checkNotNull(HostStart.loadHost().notificationService)
        controller.refresh()
        assertTrue(controller.running)
        val context = RuntimeEnvironment.getApplication()
        // Only the shadow's flag changes; nothing stops until the next refresh reads it.
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        controller.refresh()
        // nextStoppedService records stopService calls, so its class name shows which service was
        // stopped.
        assertEquals(OngoingNotificationService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
    }
}
