/*
 * Runs the TV activity under Robolectric against the server that the rule provides, and waits for
 * the main window's landscape and weather. It then taps the first display object named "tv-button"
 * on the GL thread and answers the organizer activity that starts for a result by clicking the
 * town tile. The test passes once both the landscape on screen and the landscape stored for the
 * resolved home id are the town one.
 */
package yo.tv

import app.debug.MainFragment
import app.ui.Button2
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import stubs.server.StandInServerRule
import yo.activity.answer
import yo.activity.runUntil
import yo.activity.tap
import yo.activity.townTile
import yo.app.R
import yo.host.HostStart
import yo.host.ui.landscape.PritaVanActivity
import yo.lib.mp.model.YoModel

/**
 * The TV HUD's landscape button opens the organizer; the landscape picked there shows in the TV screen's main window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvOrganizerHostTest {
    @get:Rule
    val rule = StandInServerRule()

    /** The display objects under [dob] named [name], depth first. */
    private fun named(dob: DisplayObject, name: String): List<DisplayObject> =
        (if (dob.name == name) listOf(dob) else emptyList()) + ((dob as? DisplayContainer)?.children?.toList()?.flatMap { named(it, name) } ?: emptyList())

    @Test
    fun landscapePickedInTheOrganizerShowsOnTheTvScreen() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        // The child fragments are looked up through the root fragment next, so its view must exist
        // first.
        HostStart.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment)?.view != null }
        val root = activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment
        val main = root.childFragmentManager.findFragmentById(R.id.tv_main) as MainFragment
        // The chain can throw until the window and its model are built, so a throw counts as not
        // ready; the wait allows up to 40 s.
        HostStart.waitFor(40000) { runCatching { main.win.landscapeView.locationHolder.momentModel.weather.have }.getOrDefault(false) }
        // This is a lambda, so each call reads the controller again and sees later switches.
        val landscape = { main.win.landscapeView.landscapeController.landscape.info?.id }
        // Starting from the village means that the later town check proves the landscape changed.
        assertEquals("com.yowindow.village", landscape())

        // the TV buttons' first is the landscape button
        val button = named(main.win.landscapeView.screen, "tv-button").first() as Button2
        // The tap is posted to the GL thread, where the display objects are handled.
        main.win.glThreadController.post { tap(button) }
        // Waits until the tap has started the organizer for a result before reading that intent.
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        answer(activity, shadowOf(activity).nextStartedActivityForResult.intent, PritaVanActivity::class.java) { organizer ->
            // on a TV a tap picks the landscape at once
            townTile(organizer).performClick()
        }

        // The switch happens asynchronously, so the assertion below waits on it first.
        runUntil { landscape() == "com.yowindow.town" }
        assertEquals("com.yowindow.town", landscape())
        // Checks the choice kept in the model for the home, not only the view.
        assertEquals("com.yowindow.town", YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.resolveHomeId()))
    }
}
