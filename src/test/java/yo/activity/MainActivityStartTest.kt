package yo.activity

import android.content.Intent
import app.common.AppContext
import app.common.DebugFlags
import android.os.Looper
import app.debug.MainFragment
import font.TextField
import gl.GlSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.SeasonBookLandscape
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import android.view.MotionEvent
import galnorel.DayTile
import football.FootballScreen
import input.TimedMotionEvent
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import android.view.View
import android.net.ConnectivityManager
import android.widget.ListView
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.PritaVanFragment
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.options.GeneralOptions
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone

/** The texts of the text fields under [dob], depth first. */
internal fun hudTexts(dob: DisplayObject): List<String> =
    if (dob is TextField) listOf(dob.getText())
    else (dob as? DisplayContainer)?.children?.toList()?.flatMap { hudTexts(it) } ?: emptyList()

/** Runs the main looper, and in real time the app's threads, until [done] or 20 s. */
internal fun runUntil(done: () -> Boolean) {
    for (step in 0 until 400) {
        if (runCatching(done).getOrDefault(false)) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** A finger on [dob] as the stage's interaction manager hands it over (hit, down, up); on the GL thread. */
internal fun tap(dob: DisplayObject) {
    dob.setHit(true)
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dob.motion(TimedMotionEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0), 0))
    }
}

/** A stand-in server for the start, stopped after the test. */
abstract class ServerStart {
    val server = StandInServer(0).start()

    @After
    fun stop() = server.stop()
}

/** Launches the main activity (with [intent]) at the servers of [rootDomain]. */
internal fun launchMain(rootDomain: String, intent: Intent? = null): MainActivity {
    GeneralSettings.userRootDomain = rootDomain
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

internal fun MainActivity.mainFragment() = supportFragmentManager.fragments.first { it is MainFragment } as MainFragment

/** Launches the main activity at [server] and runs it until the HUD shows the forecast and the app is ready. */
internal fun startMainScreen(server: StandInServer): MainFragment {
    val activity = launchMain(server.rootDomain)
    val fragment by lazy { activity.mainFragment() }
    runUntil { fragment.win.landscapeView.screen.forecastPanelController.view.children.count { it is DayTile } > 2 && fragment.mainLocation.id.isNotEmpty() }
    return fragment
}

/** The first start's tutorial marked done, then the wait until the HUD's controls, locked before, are enabled. */
internal fun finishTutorial(fragment: MainFragment) {
    GeneralOptions.isTutorialComplete = true
    YoModel.options.apply()
    runUntil { fragment.win.landscapeView.screen.hud.isWorldEnabled }
}

/**
 * The start as a phone makes it (the README's "Start"): the launcher activity shows the main fragment with its GL
 * surface, and on the first start, with no location known, the home is the city the stand-in server places the
 * device in by its address (Sydney for this machine). The start loads the model into its static holders: the test
 * runs in a sandbox of its own (an instrumentation of its own), so other tests find them unloaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["yo.activity"])
@LooperMode(LooperMode.Mode.PAUSED)
class MainActivityStartTest : ServerStart() {
    @Test
    fun firstStartShowsTheMainWindowAtTheServersHomeGuess() {
        val activity = launchMain(server.rootDomain)
        val looper = shadowOf(Looper.getMainLooper())
        val locationManager = YoModel.locationManager
        for (step in 0 until 200) {
            if (locationManager.ipLocationInfo != null) break
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val fragment = activity.supportFragmentManager.fragments.single()
        assertTrue(fragment is MainFragment)
        assertTrue(fragment.requireView().findViewById<android.view.ViewGroup>(R.id.main_content).getChildAt(0) is GlSurfaceView)
        val homeId = locationManager.resolveId(LocationManager.HOME)
        assertEquals("Sydney", LocationInfoCollection.getOrNull(homeId)?.formatTitle())
    }
}

/**
 * The main screen over the landscape: the HUD (drawn by the GL display tree) names the home the stand-in server placed
 * the device in and shows its temperature from the server's weather. A class of its own: each start needs a fresh process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenHudTest : ServerStart() {
    @Test
    fun theHudShowsTheHomeAndItsTemperatureFromTheServer() {
        val activity = launchMain(server.rootDomain)
        val looper = shadowOf(Looper.getMainLooper())
        val fragment by lazy { activity.mainFragment() }
        var title = emptyList<String>()
        var temperature = ""
        val moment = { fragment.win.landscapeView.locationHolder.momentModel }
        for (step in 0 until 400) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val screen = runCatching { fragment.win.landscapeView.screen }.getOrNull() ?: continue
            title = runCatching { hudTexts(screen) }.getOrDefault(title)
            if (!moment().weather.have) continue
            temperature = runCatching { screen.inspectorFolderController.temperatureIndicator.text.getText() }.getOrDefault("")
            if ("Sydney" in title && temperature == WeatherUtil.formatTemperature(moment().weather, false, false)) break
        }
        assertTrue(title.toString(), "Sydney" in title)
        assertTrue(temperature, temperature.any { it.isDigit() })
        assertEquals(WeatherUtil.formatTemperature(moment().weather, false, false), temperature)
        // The first start takes the units of the device's country: en_US reads degrees Fahrenheit.
        assertEquals("us", units.UnitSettings.getSelectedUnitSystem().id)
    }
}

/**
 * The forecast and the moment panel follow the chosen time: a later day's tile moves the HUD's moment (its
 * temperature) to that day's forecast, today's tile brings it back to the live weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenForecastTest : ServerStart() {
    @Test
    fun aDayTileMovesTheMomentPanelToThatDaysForecast() {
        val fragment = startMainScreen(server)
        val screen = fragment.win.landscapeView.screen
        val model = fragment.win.landscapeView.locationHolder.momentModel
        val tiles = screen.forecastPanelController.view.children.filterIsInstance<DayTile>()
        val temperature = { screen.inspectorFolderController.temperatureIndicator.text.getText() }
        val forecast = { model.location.weather.forecast.findForecastIntervalForGmt(model.moment.getGmt())?.weather }

        fragment.win.glThreadController.post { tap(tiles[2]) }
        runUntil { tiles[2].selected && temperature() == WeatherUtil.formatTemperature(forecast()!!, false, false) }
        assertFalse(model.moment.isLive())
        assertEquals(tiles[2].moment.getLocalDay(), model.moment.getLocalDay())
        assertEquals(WeatherUtil.formatTemperature(forecast()!!, false, false), temperature())

        fragment.win.glThreadController.post { tap(tiles[0]) }
        runUntil { model.moment.isLive() }
        assertTrue(tiles[0].selected)
        assertEquals(WeatherUtil.formatTemperature(model.location.weather.current.weather, false, false), temperature())
    }
}

/**
 * On a phone west of UTC (America/New_York) the forecast's day tiles name their own days: a tile's label ("Th 17") is
 * read from its local day (the home's, Sydney's), not in the phone's zone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenDayTilesWestTest : ServerStart() {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun theDayTilesNameTheirDaysWestOfUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val fragment = startMainScreen(server)
        val tiles = fragment.win.landscapeView.screen.forecastPanelController.view.children.filterIsInstance<DayTile>().drop(1)
        val days = tiles.map { Instant.ofEpochMilli(it.moment.getLocalDay()).atZone(ZoneOffset.UTC) }
            .map { it.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH).take(2) + " " + it.dayOfMonth }
        val labels = { tiles.map { it.getTitleLabel().getText() } }
        runUntil { labels() == days }
        assertEquals(days, labels())
    }
}

/**
 * The menu's items open what they name: once the first start's tutorial is done (the HUD's controls are locked
 * before), the header's menu button opens the overflow menu; its settings, weather and alarm items start those
 * screens, its landscape item opens the landscape organizer in the window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenMenuTest : ServerStart() {
    @Test
    fun theMenuButtonOpensTheOverflowMenuWhoseItemsOpenWhatTheyName() {
        val fragment = startMainScreen(server)
        val screen = fragment.win.landscapeView.screen
        finishTutorial(fragment)
        fragment.win.glThreadController.post { tap(screen.header.regularButton) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        runUntil { application.latestPopupWindow != null }
        val menu = application.latestPopupWindow.contentView
        val list = menu.findViewById<ListView>(R.id.overflow_menu_list)
        val ids = fragment.overflowMenuController.viewModel.getMenuItems().map { it.id }
        val started = { shadowOf(fragment.requireActivity()).nextStartedActivity?.component?.className }

        list.performItemClick(null, ids.indexOf("settings"), 0)
        assertEquals(SettingsActivity::class.java.name, started())
        list.performItemClick(null, ids.indexOf("weather"), 0)
        assertEquals(WeatherSettingsActivity::class.java.name, started())
        menu.findViewById<View>(R.id.alarm).performClick()
        assertEquals(AlarmListActivity::class.java.name, started())
        list.performItemClick(null, ids.indexOf("landscape"), 0)
        runUntil { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) != null }
        assertTrue(fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) is PritaVanFragment)

        // Mode 2 (landscape) lists the location search as soon as it is set.
        fragment.overflowMenuController.viewModel.setMenuMode(2)
        assertTrue("location_search" in fragment.overflowMenuController.viewModel.getMenuItems().map { it.id })
    }
}

/** The menu's video capture (a debug item): the window goes into video mode on its GL thread. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenVideoCaptureTest : ServerStart() {
    @Test
    fun theVideoCaptureItemPutsTheWindowInVideoMode() {
        DebugFlags.isVideoCaptureEnabled = true
        val fragment = startMainScreen(server)
        finishTutorial(fragment)
        fragment.win.glThreadController.post { tap(fragment.win.landscapeView.screen.header.regularButton) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        runUntil { application.latestPopupWindow != null }
        val ids = fragment.overflowMenuController.viewModel.getMenuItems().map { it.id }
        application.latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list).performItemClick(null, ids.indexOf("video_capture"), 0)
        runUntil { DebugFlags.isVideoMode }
        assertTrue(DebugFlags.isVideoMode)
    }
}

/**
 * A first start with no network (no active network, no server answering): the device cannot be placed, so the home
 * is the built-in default (Oxford); the HUD shows it with the unknown temperature, and the weather carries the
 * error the code makes offline, "noConnection".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class OfflineStartTest {
    @Test
    fun aStartWithNoNetworkShowsTheDefaultHomeWithNoConnection() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        connectivity.setDefaultNetworkActive(false)
        connectivity.setActiveNetworkInfo(null)
        val activity = launchMain("localhost:9")
        val fragment by lazy { activity.mainFragment() }
        val weather = { fragment.win.landscapeView.locationHolder.momentModel.weather }
        runUntil { weather().error != null && "Oxford" in hudTexts(fragment.win.landscapeView.screen) }
        assertEquals("noConnection", weather().error?.errorId)
        assertTrue(hudTexts(fragment.win.landscapeView.screen).toString(), "Oxford" in hudTexts(fragment.win.landscapeView.screen))
        assertEquals("?", fragment.win.landscapeView.screen.inspectorFolderController.temperatureIndicator.text.getText())
    }
}

/** The surprise menu's football, which the window starts over the landscape: the game takes the HUD. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenFootballTest : ServerStart() {
    @Test
    fun theWindowStartsTheFootballGame() {
        val fragment = startMainScreen(server)
        fragment.win.openFootball()
        runUntil { fragment.win.gameController.busy }
        assertTrue(fragment.win.gameController.game is FootballScreen)
        assertTrue("Exit" in hudTexts(fragment.win.landscapeView.screen))
    }
}

/** The main window's end: destroying the activity once the window is ready tears the window down without an exception. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainWindowEndTest : ServerStart() {
    @Test
    fun theWindowEndsWithTheActivity() {
        GeneralSettings.userRootDomain = server.rootDomain
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment by lazy { activity.get().mainFragment() }
        val ready = { fragment.win.landscapeView.screen.forecastPanelController.view.children.count { it is DayTile } > 2 }
        runUntil(ready)
        assertTrue(ready())
        // the teardown disposes the HUD, whose phone inspector holds items it never attached
        activity.pause().stop().destroy()
        assertTrue(activity.get().isDestroyed)
    }
}

/**
 * The seaside once no weather is known (as offline, when the weather has expired): after a calm, with no wind
 * known, its waves go on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class SeasideNoWeatherTest : ServerStart() {
    @Test
    fun theSeasideAnimatesWithNoWindKnown() {
        val fragment = startMainScreen(server)
        fragment.win.setLandscapeForLocation("com.yowindow.seaside", false)
        fragment.win.updateLandscape(true)
        val shown = { fragment.win.landscapeView.screen.landscapeNest.getLandscape()?.takeIf { it.isAttached && !(it as SeasonBookLandscape).isSeasonLoading } }
        runUntil { shown()?.info?.id == "com.yowindow.seaside" }
        assertEquals("com.yowindow.seaside", shown()?.info?.id)
        val model = fragment.win.landscapeView.locationHolder.momentModel
        for (speed in listOf(0f, Float.NaN)) {
            var applied = false
            fragment.win.glThreadController.post {
                model.weather.wind.speed.value = speed
                model.requestDelta().apply { weather = true }
                model.apply()
                applied = true
            }
            var frames = 0
            runUntil { applied && ++frames > 10 }
            assertTrue(applied)
        }
        // the GL thread goes on after those frames
        var alive = false
        fragment.win.glThreadController.post { alive = true }
        runUntil { alive }
        assertTrue(alive)
    }
}

/**
 * The native library failed to load: the main screen shows the incompatible-device dialog instead of its window, and
 * the activity still starts, resumes, pauses and ends without that window.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenLoadErrorTest : ServerStart() {
    @Test
    fun aLoadErrorShowsTheDialogAndTheScreenStillRunsItsLifecycle() {
        AppContext.isRsLibLoadError = true
        GeneralSettings.userRootDomain = server.rootDomain
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // the main fragment comes once the host has loaded
        runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(":( rslib", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        controller.pause().stop().destroy()
    }
}
