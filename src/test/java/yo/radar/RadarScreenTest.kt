package yo.radar

import android.content.Intent
import androidx.lifecycle.Lifecycle
import app.radar.fragment.RadarFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart

/**
 * The radar screen as the main screen opens it (its extras from RadarFragment.createArgs): the map pane and the
 * time bar come up for the location. Its frames and tiles wait on the radar account, which the project does not hold.
 */
@RunWith(RobolectricTestRunner::class)
class RadarScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun opensOnTheLocation() {
        HostStart.loadHost()
        rule.pointAppAtServer()
        val intent = Intent(RuntimeEnvironment.getApplication(), RadarActivity::class.java)
            .putExtras(RadarFragment.createArgs(51.51, -0.13, HostStart.LONDON))
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        HostStart.idle(3000)

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.radar_root) as RadarFragment
        assertTrue(fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        assertFalse(activity.isFinishing)
        assertTrue(fragment.requireView().findViewById<android.view.View>(R.id.control_bar).isShown)
    }
}
