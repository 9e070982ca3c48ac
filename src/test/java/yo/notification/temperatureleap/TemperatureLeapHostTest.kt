package yo.notification.temperatureleap

import android.app.Notification
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.sound.TimeFormat
import org.junit.After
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
 * The evening's temperature-leap check as the host queues it (the home's weather update, then the comparison) and as it
 * runs at 18:00, after 14:00: the app's clock and the server's stand at 18:45 in London.
 */
@RunWith(RobolectricTestRunner::class)
class TemperatureLeapHostTest {
    @get:Rule
    val rule = StandInServerRule { TimeFormat.now() }

    @After
    fun tearDown() {
        TimeFormat.setGmtCorrectionMinutes(0)
    }

    @Test
    fun aWarmerTomorrowIsAnnouncedOnceADay() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = HostStart.notifications()
        HostStart.validatedNetwork()
        rule.server.leapDegrees = 12.0
        val host = HostStart.loadHost()
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("temperature_change_check").get()
        assertEquals(setOf(WeatherUpdateWorker::class.java.name, NotificationWorker::class.java.name),
            queued.flatMap { it.tags }.filter { it.contains("Worker") }.toSet())
        val controller = host.temperatureLeapNotificationController
        // without a fixed home there is nothing to check
        assertFalse(controller.shouldCheckTemperature())
        HostStart.homeInLondon(host)
        assertTrue(controller.shouldCheckTemperature())
        // 18:45 in London (the app corrects its clock by half hours)
        val now = System.currentTimeMillis()
        val at = now - now % (24 * 3600 * 1000L) + (18 * 60 + 45) * 60000L
        TimeFormat.setGmtCorrectionMinutes(Math.round((at - now) / 1800000.0).toInt() * 30)

        WorkManager.getInstance(context).beginWith(OneTimeWorkRequest.from(WeatherUpdateWorker::class.java))
            .then(OneTimeWorkRequest.from(NotificationWorker::class.java)).enqueue()
        HostStart.waitFor { notifications.getNotification(33) != null }
        val shown = notifications.getNotification(33)
        assertEquals("temperature_notification", shown.channelId)
        assertEquals("Warming expected tomorrow", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("London"))
        assertEquals("14:00", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // checked today: the next check waits for tomorrow
        assertFalse(controller.shouldCheckTemperature())
        // swiping it away cancels it
        shown.deleteIntent.send()
        HostStart.waitFor { notifications.getNotification(33) == null }
    }
}
