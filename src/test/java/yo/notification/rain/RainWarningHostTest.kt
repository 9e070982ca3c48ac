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
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = HostStart.notifications()

    private fun warnings(): List<String> = notifications.allNotifications.filter { it.channelId == "warnings" }.flatMap {
        HostStart.texts(it.contentView.apply(context, FrameLayout(context))) + listOfNotNull(
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    /** The checks run in the home's morning (6 to 12 local): the app's clock is set to the hour (and a half) in London. */
    private fun londonAt(hour: Int) {
        val now = System.currentTimeMillis()
        val day = 24 * 3600 * 1000L
        val at = now - now % day + hour * 3600 * 1000L + 30 * 60 * 1000L
        TimeFormat.setGmtCorrectionMinutes((((at - now + day) % day) / 60000).toInt())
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
        londonAt(8)
        WeatherUpdateWorker.schedule(context)
        HostStart.waitFor(10000) { warnings().isNotEmpty() }
        assertTrue(warnings().toString(), warnings().any { it.contains("London") })
    }
}
