package yo.host.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.host.HostStart

/**
 * The status-bar temperature: the foreground service as the host starts it.
 */
@RunWith(RobolectricTestRunner::class)
class OngoingNotificationTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun texts(n: Notification): List<String> {
        val views = n.contentView ?: n.bigContentView
        val shown = views?.let { HostStart.texts(it.apply(context, FrameLayout(context))) } ?: emptyList()
        return shown + listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun showsTheHomeTemperature() {
        val host = HostStart.loadHost()
        host.model.locationManager.fixedHomeId = HostStart.LONDON
        host.model.locationManager.apply()
        val temperature = HostStart.loadLondonWeather(host)
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        val shown = { notifications.allNotifications.flatMap { texts(it) } }
        HostStart.waitFor(5000) { shown().any { it.startsWith(temperature) } }
        assertTrue(shown().toString(), shown().contains("London"))
        assertTrue(!shadowOf(service).isForegroundStopped)
    }
}
