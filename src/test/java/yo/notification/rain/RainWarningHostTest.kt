package yo.notification.rain

import android.app.Notification
import android.widget.FrameLayout
import androidx.work.WorkManager
import app.sound.TimeFormat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.options.GeneralOptions

/**
 * The umbrella reminder: the "rain_check" work (weather update, then the notification worker) as the host queues it.
 */
@RunWith(RobolectricTestRunner::class)
class RainWarningHostTest {
    @get:Rule
    val rule = StandInServerRule { TimeFormat.now() }

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = HostStart.notifications()

    private fun warnings(): List<String> = notifications.allNotifications.filter { it.channelId == "warnings" }.flatMap {
        HostStart.texts(it.contentView.apply(context, FrameLayout(context))) + listOfNotNull(
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    /**
     * The checks run in the home's morning (6 to 12 local): the app's clock, and the server's with it, is set to the hour
     * (and a half) in London, in the half hours by which the app follows the server's clock.
     */
    private fun londonAt(hour: Int) {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        val at = now - now % day + hour * 3600 * 1000L + 30 * 60 * 1000L
        TimeFormat.setGmtCorrectionMinutes(Math.round(((at - now + day) % day) / 1800000.0).toInt() * 30)
    }

    private fun rainCheck() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("rain_check").get()

    @After
    fun tearDown() {
        TimeFormat.setGmtCorrectionMinutes(0)
    }

    @Test
    fun aRainyForecastRaisesTheWarningInTheMorningOnly() {
        HostStart.validatedNetwork()
        rule.server.raining = true
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        // the last check was on another day
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        // in the evening's silence the check is cancelled
        londonAt(19)
        WeatherUpdateWorker.schedule(context)
        HostStart.waitFor { rainCheck().isNotEmpty() && rainCheck().all { it.state.isFinished } }
        assertTrue(warnings().isEmpty())
        // a weather answer asked in the evening sets the app's clock back to the server's evening: the morning comes again
        HostStart.waitFor(20000) {
            if (warnings().isEmpty() && rainCheck().all { it.state.isFinished }) {
                londonAt(8)
                WeatherUpdateWorker.schedule(context)
            }
            warnings().isNotEmpty()
        }
        assertTrue(warnings().toString(), warnings().any { it.contains("London") })
    }
}
