package yo.notification.temperatureleap

import android.app.Notification
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.host.HostStart

/**
 * The evening's temperature-leap check: its work (the home's weather update, then the comparison) as it runs at 18:00.
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureLeapHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aWarmerTomorrowIsAnnouncedOnceADay() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = HostStart.notifications()
        HostStart.validatedNetwork()
        rule.server.leapDegrees = 12.0
        val host = HostStart.loadHost()
        val controller = host.temperatureLeapNotificationController
        // without a fixed home there is nothing to check
        assertFalse(controller.shouldCheckTemperature())
        HostStart.homeInLondon(host)
        assertTrue(controller.shouldCheckTemperature())

        WorkManager.getInstance(context).beginWith(OneTimeWorkRequest.from(WeatherUpdateWorker::class.java))
            .then(OneTimeWorkRequest.from(NotificationWorker::class.java)).enqueue()
        HostStart.waitFor { notifications.getNotification(33) != null }
        val shown = notifications.getNotification(33)
        assertEquals("Warming expected tomorrow", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("London"))
        // checked today: the next check waits for tomorrow
        assertFalse(controller.shouldCheckTemperature())
        // swiping it away cancels it
        shown.deleteIntent.send()
        HostStart.waitFor { notifications.getNotification(33) == null }
    }
}
