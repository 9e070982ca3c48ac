package yo.notification.rain

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.widget.FrameLayout
import app.sound.TimeFormat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.options.GeneralOptions

/**
 * The umbrella reminder: the "rain_check" work (weather update, then the notification worker) as the host queues it.
 */
@RunWith(RobolectricTestRunner::class)
class RainWarningTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun warnings(): List<String> = notifications.allNotifications.filter { it.channelId == "warnings" }.flatMap {
        HostStart.texts(it.contentView.apply(context, FrameLayout(context))) + listOfNotNull(
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    /** The checks run in the home's morning (6 to 12 local): the app's clock is set to 8:30 in London. */
    private fun londonMorning() {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        val morning = now - now % day + 8 * 3600 * 1000L + 30 * 60 * 1000L
        TimeFormat.setGmtCorrectionMinutes((((morning - now + day) % day) / 60000).toInt())
    }

    /** WorkManager's "connected" constraint wants a validated network from API 26; Robolectric's has no capabilities. */
    private fun validatedNetwork() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun tearDown() {
        TimeFormat.setGmtCorrectionMinutes(0)
    }

    @Test
    fun aRainyForecastRaisesTheWarning() {
        validatedNetwork()
        rule.server.raining = true
        val host = HostStart.loadHost()
        host.model.locationManager.fixedHomeId = HostStart.LONDON
        host.model.locationManager.apply()
        // the last check was on another day
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        londonMorning()
        WeatherUpdateWorker.schedule(context)
        HostStart.waitFor(10000) { warnings().isNotEmpty() }
        assertTrue(warnings().toString(), warnings().any { it.contains("London") })
    }
}
