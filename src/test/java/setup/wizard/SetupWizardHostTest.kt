package setup.wizard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import yo.activity.ServerStart
import yo.activity.startMainScreen

/** The landscape wizard over the main screen, started on its horizon page as the debug menu's test item starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class SetupWizardHostTest : ServerStart() {
    @Test
    fun theWizardStartsOnTheHorizonPage() {
        val wizard = startMainScreen(server).win.editLandscapeController
        wizard.start(wizard.weatherPage)
        assertTrue(wizard.running)
        assertEquals(wizard.weatherPage.title, wizard.getCurrentPageName())
    }
}
