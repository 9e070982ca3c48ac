package yo.tv

import androidx.leanback.app.GuidedStepSupportFragment
import app.settings.CurrentProviderFragment
import app.settings.UnitSystemFragment
import app.settings.UnitsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StandInServerRule
import units.UnitSettings
import weather.settings.LocationSettings
import yo.host.HostStart
import yo.tv.settings.TvSettingsActivity

/**
 * The TV settings, as the navigation's settings orb opens them: Units, then Unit system, and the system picked is
 * the one the app formats with once the step closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSettingsHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun unitSystemPickedInTheStepsIsSelected() {
        HostStart.loadHost()
        val activity = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()
        val step = { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager) }
        fun click(id: Long) {
            step().onGuidedActionClicked(step().actions.single { it.id == id })
            HostStart.idle(500)
        }
        HostStart.waitFor { step() != null }
        UnitSettings.selectUnitSystem("us")

        click(2) // Units
        assertTrue(step() is UnitsFragment)
        click(1) // Unit system
        assertTrue(step() is UnitSystemFragment)
        click(1) // metric
        activity.onBackPressed()
        HostStart.idle(500)

        assertTrue(step() is UnitsFragment)
        assertEquals("metric", UnitSettings.getSelectedUnitSystem().id)
    }
}

/**
 * Back on the TV settings' current weather step, after another provider was picked for a home that has one of its
 * own: the step asks whether to use it there, and stays until answered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvCurrentProviderBackHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun backOnAChangedCurrentProviderAsksAboutTheLocationsOwn() {
        HostStart.loadHost()
        // The home location has a current weather provider of its own.
        LocationSettings().apply { init(); applyProvider("metar", true, true) }
        val activity = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()
        val step = { GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager) }
        fun click(id: Long) {
            step().onGuidedActionClicked(step().actions.single { it.id == id })
            HostStart.idle(500)
        }
        HostStart.waitFor { step() != null }

        click(5) // Weather
        click(1) // Current weather
        assertTrue(step() is CurrentProviderFragment)
        click(2) // foreca
        activity.onBackPressed()
        HostStart.idle(500)

        assertTrue(step() is CurrentProviderFragment)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
