package yo.host.service

import android.app.Notification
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
class OngoingNotificationHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = HostStart.notifications()

    private fun texts(n: Notification): List<String> {
        val views = n.contentView ?: n.bigContentView
        val shown = views?.let { HostStart.texts(it.apply(context, FrameLayout(context))) } ?: emptyList()
        return shown + listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun showsTheHomeTemperature() {
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        val temperature = HostStart.loadLondonWeather(host)
        val service = Robolectric.buildService(OngoingNotificationService::class.java).create().startCommand(0, 1).get()
        val shown = { notifications.allNotifications.flatMap { texts(it) } }
        HostStart.waitFor(5000) { shown().any { it.startsWith(temperature) } }
        assertTrue(shown().toString(), shown().contains("London"))
        assertTrue(!shadowOf(service).isForegroundStopped)
    }
}
