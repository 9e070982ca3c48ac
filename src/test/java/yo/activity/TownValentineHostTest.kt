package yo.activity

import app.sound.TimeFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import stubs.server.StandInServer
import yo.host.HostStart
import yo.lib.mp.gl.landscape.core.Landscape
import java.util.Calendar
import java.util.TimeZone

/**
 * The main screen's town on a day of this year at the home (the server's guess, Sydney): the app's clock is set to about
 * 03:00 GMT of that day (its afternoon in Sydney), in the half hours by which it follows the stand-in server's clock,
 * and the server runs on the app's clock.
 */
abstract class TownDayStart {
    val server = StandInServer(0) { TimeFormat.now() }.start()

    @After
    fun tearDown() {
        server.stop()
        TimeFormat.setGmtCorrectionMinutes(0)
    }

    fun openTownOn(month: Int, day: Int): Landscape {
        HostStart.loadHost()
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.set(calendar.get(Calendar.YEAR), month, day, 3, 0, 0)
        TimeFormat.setGmtCorrectionMinutes(Math.round((calendar.timeInMillis - System.currentTimeMillis()) / 1800000.0).toInt() * 30)
        val fragment = startMainScreen(server)
        fragment.win.setLandscapeForLocation("com.yowindow.town", false)
        fragment.win.updateLandscape(true)
        val town = { fragment.win.landscapeView.screen.landscapeNest.getLandscape()
            .takeIf { it.isAttached && !it.isSeasonLoading && it.info?.id == "com.yowindow.town" } }
        runUntil { town() != null }
        return checkNotNull(town())
    }

    /** The shown display objects named one of [names] under [dob]. */
    fun shown(dob: DisplayObject, vararg names: String): Int =
        if (!dob.isVisible) 0
        else if (dob.name in names) 1
        else (dob as? DisplayContainer)?.children?.toList()?.sumOf { shown(it, *names) } ?: 0
}

/** On February 14 the town's four lanterns put out their eight lamps for heart lanterns, and the angel stands by the monument. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class TownValentineHostTest : TownDayStart() {
    @Test
    fun heartLanternsShowOnValentinesDay() {
        val town = openTownOn(Calendar.FEBRUARY, 14)
        HostStart.waitFor { runCatching { shown(town, "HeartLantern") == 8 && shown(town, "Angel") == 1 }.getOrDefault(false) }
        assertEquals(0, shown(town, "leftLamp", "rightLamp"))
    }
}

/** On December 25 the town's four lanterns keep their eight lamps, with no heart lantern, and no angel comes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class TownChristmasHostTest : TownDayStart() {
    @Test
    fun noHeartLanternsOnChristmas() {
        val town = openTownOn(Calendar.DECEMBER, 25)
        HostStart.waitFor { runCatching { shown(town, "leftLamp", "rightLamp") == 8 }.getOrDefault(false) }
        assertEquals(0, shown(town, "HeartLantern"))
        assertEquals(0, shown(town, "Angel"))
    }
}
