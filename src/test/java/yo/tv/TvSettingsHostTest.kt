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
        val steps = TvSettingsSteps()
        UnitSettings.selectUnitSystem("us")

        steps.click(2) // Units
        assertTrue(steps.step() is UnitsFragment)
        steps.click(1) // Unit system
        assertTrue(steps.step() is UnitSystemFragment)
        steps.click(1) // metric
        steps.back()

        assertTrue(steps.step() is UnitsFragment)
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
        val steps = TvSettingsSteps()

        steps.click(5) // Weather
        steps.click(1) // Current weather
        assertTrue(steps.step() is CurrentProviderFragment)
        steps.click(2) // foreca
        steps.back()

        assertTrue(steps.step() is CurrentProviderFragment)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}

/** The TV settings activity, once its first step shows: its current step, a click on one of the step's actions, back. */
private class TvSettingsSteps {
    val activity: TvSettingsActivity = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()

    init {
        HostStart.waitFor { step() != null }
    }

    fun step() = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)

    fun click(id: Long) {
        step().onGuidedActionClicked(step().actions.single { it.id == id })
        HostStart.idle(500)
    }

    fun back() {
        activity.onBackPressed()
        HostStart.idle(500)
    }
}
