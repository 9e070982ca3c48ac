/*
 * Opens built-in landscapes in a LandscapeHarness backed by a StandInServer, then changes the
 * moment model's season, sun elevation or precipitation and checks what the parts show. The
 * helpers open a landscape at midday, bring winter, bring night or set precipitation; each change
 * sets a value, flags its part of the delta and applies. Two more helpers walk the display tree
 * and the part tree so a test can reach an object by name or a part by type.
 */
package app.registry

import android.app.Application
import animals.StickDogBehavior
import animals.StickThrowScript
import animals.SummerLandscape
import app.landscape.WindSockPart
import app.landscape.buildings2.SheepPart
import app.landscape.parts.VillageLandscape
import app.station.PelsaLixLandscape
import creature.WalkingCreatureActor
import landscape.eastereggs.EggActor
import landscape.terminal.TerminalPart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineLoadTask
import seaside.BeaconPart
import stubs.server.StandInServer
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.skeleton.spine.SpineAnimator

/**
 * What the built-in landscapes' parts show by the time of day and the season, on landscapes
 * opened as the window opens them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuiltInLandscapeRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * stops.
     */
    private val server = StandInServer(0).start()
    /**
     * Set by open or by a test directly; the other helpers use whichever harness was set last.
     */
    private lateinit var harness: LandscapeHarness

    @After
    fun tearDown() {
        server.stop()
    }

    /** Opens the landscape [id] at midday in [seasonId] (null: the season of the day). */
    private fun open(id: String, seasonId: String? = "summer"): Landscape {
        harness = LandscapeHarness.atServer(server)
        harness.momentModel.day.debugSeasonId = seasonId
        harness.momentModel.astro.sunMoonState.sun.elevation = 30.0
        val landscape = harness.openInContainer("com.yowindow.$id")
        // Loops frames until season loading has ended, so tests read the parts with their season's
        // art in place.
        harness.loop { !landscape.isSeasonLoading }
        return landscape
    }

    private fun winterComes(landscape: Landscape) {
        harness.momentModel.day.debugSeasonId = "winter"
        harness.momentModel.requestDelta().day = true
        harness.momentModel.apply()
        // Without this loop, a test could read the parts while the winter art is still loading.
        harness.loop { !landscape.isSeasonLoading }
    }

    private fun nightFalls() {
        harness.momentModel.astro.sunMoonState.sun.elevation = -20.0
        harness.momentModel.requestDelta().astro = true
        // No loop follows, and the tests check lights right after this call, so the night change
        // must show during apply().
        harness.momentModel.apply()
    }

    private fun rain(mode: String) {
        harness.momentModel.weather.sky.precipitation.mode = mode
        harness.momentModel.requestDelta().weather = true
        harness.momentModel.apply()
    }

    /**
     * Depth first, the object itself before its children; an object that is not a container ends
     * the descent.
     */
    private fun named(dob: DisplayObject, name: String): List<DisplayObject> = (if (dob.name == name) listOf(dob) else emptyList()) +
        ((dob as? DisplayContainer)?.children?.flatMap { named(it, name) } ?: emptyList())

    private fun parts(part: LandscapePart): List<LandscapePart> = listOf(part) + part.children.flatMap { parts(it) }

    /**
     * first() throws NoSuchElementException when no part of type T matches, which fails the test
     * at that point.
     */
    private inline fun <reified T : LandscapePart> Landscape.part(match: (T) -> Boolean = { true }): T =
        parts(layers).filterIsInstance<T>().first(match)

    @Test
    fun airportTerminalAndWindSockLightUpAtNight() {
        // null leaves the season to the day instead of the summer default.
        val landscape = open("airport", null)
        val terminalLights = landscape.part<TerminalPart>().container.getChildByName("lights_mc")
        val poleLight = landscape.part<WindSockPart>().container.getChildByName("poleLight_mc")
        assertFalse(terminalLights.isVisible || poleLight.isVisible)
        nightFalls()
        assertTrue(terminalLights.isVisible && poleLight.isVisible)
    }

    @Test
    fun seasideBeaconShinesOnlyAtNight() {
        val landscape = open("seaside")
        // The light is counted among the children of the beacon object's parent, not inside the
        // beacon.
        val sea = landscape.part<BeaconPart>().requireDob().requireParent()
        assertEquals(0, sea.children.count { it is BeaconLight })
        nightFalls()
        assertEquals(1, sea.children.count { it is BeaconLight })
    }

    @Test
    fun villageTreesTakeSnowInWinter() {
        val landscape = open("village") as VillageLandscape
        val trees = landscape.part<SnowGroundPart> { it.path == "trees_mc" }
        assertFalse(trees.container.getChildByName("snow_mc").isVisible)
        winterComes(landscape)
        assertTrue(trees.container.getChildByName("snow_mc").isVisible)
    }

    @Test
    fun stationEggsShowAtNightUntilFound() {
        harness = LandscapeHarness.atServer(server)
        // The feature is enabled and the sun is below the horizon before the landscape opens, so
        // it opens already at night with the feature on.
        harness.context.pelsaLix.isEnabled = true
        harness.momentModel.astro.sunMoonState.sun.elevation = -20.0
        val landscape = harness.openInContainer("com.yowindow.station")
        val eggs = landscape.part<PelsaLixLandscape>().container.children.filterIsInstance<EggActor>()
        assertEquals(2, eggs.size)
        assertTrue(eggs.all { it.isVisible })
        // Visibility is read right after this, with no frames run, so finding an egg must hide it
        // at once.
        eggs[0].egg.isFound = true
        assertFalse(eggs[0].isVisible)
        assertTrue(eggs[1].isVisible)
    }

    @Test
    fun village2ChickensComeOutOnTheirToss() {
        val landscape = open("village2") as SummerLandscape
        fun chicken() = landscape.life.container.getChildByNameOrNull("chicken")
        // start() brings them only when Random.nextFloat() > 0.5: it tosses again until they come.
        repeat(40) {
            // Each round waits up to one second of wall time for a chicken. Since a toss passes
            // just under half the time, forty misses in a row come to roughly one chance in 10^12.
            val end = System.currentTimeMillis() + 1000
            harness.loop { chicken() != null || System.currentTimeMillis() > end }
            if (chicken() == null) landscape.chickens!!.start()
        }
        assertNotNull(chicken())
    }

    @Test
    fun villageStickThrowAskedToFinishOnAMissEndsWhileTheDogIsAway() {
        val landscape = open("village2") as SummerLandscape
        fun actor(name: String): WalkingCreatureActor {
            // Every actor, whatever its name, is built from the village2 chicken skeleton loaded
            // through SpineLoadTask.
            val task = SpineLoadTask(landscape.renderer, "assets://landscape/village2/chicken.zip", "chicken", arrayOf("chicken.skel"))
            harness.run(task)
            return WalkingCreatureActor(landscape.view, SpineAnimator(task.obj!!)).also {
                it.name = name
                landscape.life.container.addChild(it)
            }
        }
        val dog = actor("dog")
        // Added under the name "stick" and not referenced again.
        actor("stick")
        dog.script = StickDogBehavior(dog, 4)
        val script = StickThrowScript(null, actor("thrower"), finishWhenMissed = true)
        script.start()
        // finishWhenMissed is true, and the script is expected to be over as soon as start()
        // returns.
        assertFalse(script.isRunning)
    }

    @Test
    fun valleySheepGrazeExceptInWinter() {
        val landscape = open("valley")
        val sheep = landscape.part<SheepPart>()
        assertTrue(sheep.container.children.size >= 15)
        winterComes(landscape)
        // In winter the part stays attached but holds no sheep.
        assertTrue(sheep.isAttached && sheep.container.children.isEmpty())
    }

    @Test
    fun townCafeVasesGoInWinter() {
        val landscape = open("town", "winter")
        val vases = named(landscape.part<StreetLife>().container, "vase")
        assertEquals(2, vases.size)
        assertTrue(vases.none { it.isVisible })
    }

    @Test
    fun townMenOutsideOpenUmbrellasInRain() {
        harness = LandscapeHarness.atServer(server)
        // Temperature, rain and daylight are all set before the landscape opens, so the men are
        // outside in rain from the start.
        harness.momentModel.weather.temperature.value = 15f
        harness.momentModel.weather.sky.precipitation.mode = "rain"
        harness.momentModel.astro.sunMoonState.sun.elevation = 30.0
        val landscape = harness.openInContainer("com.yowindow.town")
        harness.loop { !landscape.isSeasonLoading }
        val men = landscape.part<StreetLife>().container.children.filterIsInstance<Man>().filter { it.isOutside }
        assertTrue(men.isNotEmpty() && men.all { it.isUmbrellaSelected })
        rain("no")
        // rain() applies without a frame loop, so the umbrellas must close during apply().
        assertTrue(men.none { it.isUmbrellaSelected })
    }
}
