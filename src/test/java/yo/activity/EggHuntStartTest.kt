package yo.activity

import app.sound.TimeFormat
import landscape.eastereggs.EggActor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.host.HostStart
import yo.lib.mp.model.location.EasterDateFinder
import java.util.Calendar
import java.util.TimeZone

/**
 * On Easter Sunday (the western church's for the server's home guess, Sydney) the first start's village opens with
 * the egg hunt on: its eggs lie on the ground.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class EggHuntStartTest : ServerStart() {
    @Test
    fun onEasterSundayTheVillageOpensWithTheEggHunt() {
        HostStart.loadHost()
        // Easter's date as the app reads it (LocationInfo.isNotableDate: in GMT), at 3:00 GMT
        val easter = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        val year = easter.get(Calendar.YEAR)
        easter.timeInMillis = EasterDateFinder.find(year, true)
        val at = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        at.clear()
        at.set(year, easter.get(Calendar.MONTH), easter.get(Calendar.DAY_OF_MONTH), 3, 0)
        TimeFormat.setDebugTime(at.timeInMillis)
        val fragment = launchMain(server.rootDomain).mainFragment()
        val landscape = { fragment.win.landscapeView.landscapeController }
        runUntil { landscape().landscapeContext.landscapeLoaded && eggs(landscape().container).size == 2 }
        assertTrue(landscape().landscapeContext.pelsaLix.isEnabled)
        assertTrue(eggs(landscape().container).size == 2)
    }

    private fun eggs(dob: DisplayObject): List<EggActor> =
        if (dob is EggActor) listOf(dob)
        else (dob as? DisplayContainer)?.children?.toList()?.flatMap { eggs(it) } ?: emptyList()
}
