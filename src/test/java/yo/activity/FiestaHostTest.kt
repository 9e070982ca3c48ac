/*
 * Drives the main screen from launch to the fiesta. startMainScreen waits for the forecast tiles,
 * and finishTutorial unlocks the HUD. A tap on the header button, posted to the GL thread, opens
 * the popup menu, and its surprise entry opens a dialog. The fiesta row is clicked at its index
 * among the menu model's items. The test then polls until twelve balloon actors in the balloons
 * part report landed.
 */
package yo.activity

import android.view.View
import android.widget.ListView
import app.balloon.BalloonActor
import app.balloon.BalloonsPart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The menu's Surprises, then Fiesta, on the first start's village: the balloons part sends its twelve fiesta
 * balloons up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class FiestaHostTest : ServerStart() {
    @Test
    fun fiestaFromTheMenuSendsBalloonsUpOnTheVillage() {
        val fragment = startMainScreen(server)
        val screen = fragment.win.landscapeView.screen
        finishTutorial(fragment)
        val landscape = screen.landscapeNest.getLandscape()
        assertEquals("com.yowindow.village", landscape.info?.id)
        // Searches the landscape's part tree depth first and returns the first BalloonsPart it
        // meets, or null if there is none.
        fun find(part: LandscapePart): BalloonsPart? = part as? BalloonsPart ?: part.children.firstNotNullOfOrNull { find(it) }
        val rising = { checkNotNull(find(landscape.layers)).container.children.count { it is BalloonActor && it.landed } }

        // The tap waits in the GL thread's queue, so the popup shows only after runUntil has
        // pumped the looper.
        fragment.win.glThreadController.post { tap(screen.header.regularButton) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        runUntil { application.latestPopupWindow?.isShowing == true }
        application.latestPopupWindow.contentView.findViewById<View>(R.id.surprise).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val ids = fragment.overflowMenuController.viewModel.menuModel.getItems().map { it.id }
        dialog.findViewById<ListView>(R.id.list).performItemClick(null, ids.indexOf("fiesta"), 0)
        runUntil { rising() == 12 }
        assertEquals(12, rising())
    }
}
