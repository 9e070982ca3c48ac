/*
 * Keeps a street populated with walking, sitting and waiting men, sizing the crowd from a density
 * controller, the weather, the notable-date flag and the garland decor. start seats men on
 * benches, cafe chairs and wait areas, fills the streets, then hands timing to
 * UnitSpawnController. Each onSpawn event runs doSpawn and reschedules the next one. Each man gets
 * a start location, a finish location and a route from ManStreetRouter, then runs a script.
 * afterAdded and afterRemoved keep the men list, the spawn controller and the population counter
 * in step. dispose detaches every listener that start attached.
 */
package yo.lib.gl.town.street

import app.common.Log2
import app.diagnostics.CrashReporter
import random.RandomSource
import app.random.RandomUtil
import app.sound.ClockController
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.ManBenchScript
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.man.CarRideToDoorScript
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManStreetRouter
import yo.lib.gl.town.waitarea.ManWaitAreaScript
import observable.LandscapeContextDelta

/**
 * Controls population, generation and disposal of street entities
 * To disable man spawning, set StreetLife.spawnMen to false.
 */
open class MenController(var streetLife: StreetLife) {
    /**
     * Guards dispose so that a second call does nothing.
     */
    private var isDisposed = false
    /**
     * Created lazily, only once garlands become visible. It is kept and disabled, not dropped,
     * when they hide again.
     */
    internal var morozClausController: MorozClausController? = null
        private set
    /**
     * Its findCurrentDensity value scales the street target, the bench seat chance and the wait
     * area head counts.
     */
    val densityController = MenDensityController(streetLife.context)
    /**
     * Upper street target before scaling. For example, 12 at density 0.5 gives 6 men.
     */
    var maxMenCount = 12
    private val men = ArrayList<Man>()
    val router: ManStreetRouter = ManStreetRouter(streetLife)
    private val ticker: ClockController = streetLife.context.ticker
    /**
     * Decides when spawns fire from the current, expected and average-life figures that
     * scheduleSpawn and onCountChange feed it.
     */
    var spawnController = UnitSpawnController(ticker)
    var factory = ClassicManFactory(streetLife.creatureContext)

    /**
     * The JVM name is changed so this method does not clash with the generated getter of the
     * factory property.
     */
    @JvmName("requireFactory")
    fun getFactory(): ClassicManFactory = factory

    @JvmName("findMorozClausController")
    internal fun getMorozClausController(): MorozClausController? = morozClausController
    /**
     * Ticker time after which the next timed spawn sends a man to the cafe. It stays -1 until
     * scheduleEnterToCafe first runs in start.
     */
    private var cafeEntranceTime = -1f
    /**
     * Recomputes the spawn schedule only when the landscape delta carries a moment change, since
     * the expected count depends on the moment and its density.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val deltaEvent = value as DeltaEvent
            val delta = deltaEvent.delta as LandscapeContextDelta
            val momentDelta = delta.momentDelta
            if (momentDelta != null) {
                if (momentDelta.moment){
                    scheduleSpawn()
                }
            }
        }
    }

    /**
     * Switches the Moroz Claus controller on or off whenever garland visibility toggles.
     */
    private val onGarlandsVisibleChange = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            updateMorozClausControllerEnabled()
        }
    }

    /**
     * Every timed spawn is a "go" spawn, so men enter from road ends, gates or the cafe rather
     * than appearing mid-road. The next spawn is then rescheduled.
     */
    private val onSpawn = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            spawn(true)
            scheduleSpawn()
        }
    }

    /**
     * Runs once per man. It detaches itself first, removes the man from the street only if still a
     * child, then disposes him.
     */
    private val onManExit = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            val man = (value as ActorEvent).actor as Man
            man.onExit.remove(this)
            if (streetLife.isChild(man)) {
                streetLife.removeActor(man)
            }
            man.dispose()
        }
    }

    /**
     * Does nothing unless there is a cafe, it is open, the weather is good and a chair can be
     * reserved. The man then walks from a road entrance to that chair.
     */
    private fun enterToCafe() {
        val cafe = streetLife.cafe ?: return
        if (!cafe.isOpen || !cafe.isGoodWeather()) return
        val chairLocation = cafe.randomiseChair(true) ?: return
        val man = randomiseChairMan()
        val entrance = streetLife.menController.randomiseRoadEntrance(man)
        val list = streetLife.menController.router.buildRoute(entrance, chairLocation)
        man.runScript(ManRouteScript(man, list))

    }

    /**
     * Returns 0 when men are disabled or no temperature is provided. Otherwise, with maxMenCount
     * 12 and density 0.5, it gives 6, doubled to 12 on a notable date, plus 2 more, giving 14,
     * when garlands are visible.
     */
    private fun findExpectedCount(): Int {
        val context = streetLife.context
        if (!StreetLife.spawnMen || !context.weather.temperature.isProvided) return 0
        var density = densityController.findCurrentDensity()
        // toInt truncates, so 12 × 0.45 = 5.4 gives 5.
        var count = (maxMenCount * density).toInt()
        if (context.day.isNotableDate(3)) {
            count *= 2
        }
        if (context.seasonalDecor.isGarlandsVisible()) {
            count += 2
        }
        return count
    }

    /**
     * Both bounds are exclusive, so exactly 14.0 and 16.0 do not count.
     */
    private fun isGoFromSchoolTime(): Boolean {
        var time = streetLife.context.moment
        return (time.getLocalRealHour() > 14.0 && time.getLocalRealHour() < 16.0)
    }

    private fun isGoToSchoolTime(): Boolean {
        var time = streetLife.context.moment
        return (time.getLocalRealHour() > 8.0 && time.getLocalRealHour() < 9.0)
    }

    /**
     * Called after every add and remove so that the spawn controller and the population counter
     * see the same size as the men list.
     */
    private fun onCountChange() {
        val count = men.size
        spawnController.setUnitCount(count)
        streetLife.context.populationCounter.update(count)
    }

    /**
     * Only benches in good condition are used. For each seat, the chance of a man is
     * seatPopulateMaxChance × density, for example 0.6 × 0.5 = 0.3.
     */
    private fun populateBenches() {
        var density = densityController.findCurrentDensity()
        var benches = streetLife.benches
        var count = benches.size
        for (i in 0 until count) {
            var bench = benches[i]
            if (!bench.isGoodCondition()) continue
            var count2 = bench.seatCount
            for (j in 0 until count2) {
                if (RandomSource.random.nextFloat() > bench.seatPopulateMaxChance * density) continue
                if (!bench.haveVacantSeat()) continue
                var man = doRandomiseMan(6)
                man.onExit.add(onManExit)
                // A failed reservation is reported and skipped. The man has already been created
                // and has onManExit attached.
                var seat = bench.reserveSeatForIndex(man, j)
                if (seat == null) {
                    CrashReporter.logException(IllegalStateException("seat not found"))
                    continue
                }
                // startSitting makes the man begin seated instead of walking up to the bench.
                var script = ManBenchScript(bench, seat)
                script.startSitting = true
                man.runScript(script)
            }
        }
    }

    /**
     * Chair count is drawn around expected density × chair count. For example, 0.25 × 8 = 2
     * becomes a value in [1.75, 3.25) after the ±0.75 spread and the +0.5 rounding offset. That
     * value is clamped to [0, chairs] and then floored.
     */
    private fun populateCafe() {
        var cafe = streetLife.cafe
        if (cafe == null) return
        if (!cafe.isOpen || !cafe.isGoodWeather()) return;
        var density = cafe.findCurrentExpectedDensity() * cafe.getChairCount()
        var r = RandomUtil.randomBetween(density - 0.75f, density + 0.75f) + 0.5f
        var max = Math.min(cafe.getChairCount().toFloat(), Math.max(0f, r))
        var count = Math.floor(max.toDouble()).toInt()
        // A count of two or more seats a pair from getChairPair first. Any remainder then adds a
        // single random chair, so one pass seats at most three men.
        if (count >= 2) {
            var pair = cafe.getChairPair()
            spawnManInChair(pair[0])
            spawnManInChair(pair[1])
            count -= 2
        }
        if (count == 0) return
        spawnManInChair(cafe.randomiseChair(true))
    }

    /**
     * Type 6 men are made seated and keep a fixed height. They also get onManExit so that they are
     * disposed when they leave.
     */
    private fun randomiseChairMan(): Man {
        val man = factory.createForType(6)
        man.requireSit = true
        man.randomHeight = false
        man.randomise()
        man.onExit.add(onManExit)
        return man
    }

    /**
     * Picks uniformly, since the float times the size truncates to an index in [0, size).
     */
    private fun randomiseEntranceLocation(): GateLocation {
        var life = streetLife
        var i = (life.entranceLocations.size * RandomSource.random.nextFloat()).toInt()
        return streetLife.entranceLocations[i]
    }

    /**
     * Profile-projection men always start on a street. Other men pick a street or an avenue with
     * 50/50 odds, and a street when there are no avenues.
     */
    private fun randomiseRoadSpawnLocation(man: Man): StreetLocation {
        return if (man.profileProjection) {
            randomiseStreetLocation(null);
        } else if (RandomSource.random.nextFloat() < 0.5 || !man.profileProjection && streetLife.avenues.size == 0) {
            randomiseStreetLocation(null);
        } else {
            randomiseAvenueLocation(null)
        }

    }

    /**
     * The first roll gives a 20% chance on the notable date. If it fails, a visible garland decor
     * gives a further 10% chance. Otherwise it returns null and the caller falls back to the
     * default type.
     */
    private fun rollBear(): Man? {
        val context = streetLife.context
        val bearMarathon = context.day.isNotableDate(3)
        var condition = (bearMarathon && RandomSource.random.nextFloat()
                < 0.2) || (context.seasonalDecor.isGarlandsVisible() && RandomSource.random.nextFloat()
                < 0.1)
        if (!condition) return null
        var man = factory.createForType(5)
        man.randomise()
        return man
    }

    /**
     * Within either school window there is a 50% chance of a type 4 man. Outside both windows it
     * always returns null.
     */
    private fun rollSchoolMate(): Man? {
        if (isGoToSchoolTime()) {
            if (RandomSource.random.nextFloat() < 0.5) {
                val man = factory.createForType(4)
                man.randomise()
                return man
            }
        } else if (isGoFromSchoolTime()) {
            if (RandomSource.random.nextFloat() < 0.5) {
                val man = factory.createForType(4)
                man.randomise()
                return man
            }
        }
        return null
    }

    /**
     * Spacing is the average stay divided by density, shared across the chairs. For example,
     * density 0.5 and a stay center of 60 give 120, and over 8 chairs the next entrance comes 15
     * ticker units later.
     */
    private fun scheduleEnterToCafe() {
        val cafe = streetLife.cafe
        if (cafe == null) return
        val density = cafe.findCurrentExpectedDensity()
        val spawnInterval = 1 / density * cafe.stayRange.center
        val time = spawnInterval / cafe.getChairCount()
        cafeEntranceTime = ticker.lastTime + time
    }

    /**
     * Pushes a fresh expected count and the fixed average life to the spawn controller before
     * asking it to schedule.
     */
    private fun scheduleSpawn() {
        var count = findExpectedCount()
        spawnController.setAverageUnitLife(AVERAGE_MAN_LIFE.toFloat())
        spawnController.setExpectedUnitCount(count)
        spawnController.schedule()
    }

    private fun updateMorozClausControllerEnabled() {
        val isActive = streetLife.context.seasonalDecor.isGarlandsVisible()
        if (isActive && morozClausController == null) {
            morozClausController = MorozClausController(this)
        }
        val c = morozClausController
        if (c != null) c.setEnabled(isActive)
    }

    /**
     * Must pair with afterRemoved so that the men list matches the actors on the street.
     */
    fun afterAdded(man: Man) {
        men.add(man)
        onCountChange()
    }

    /**
     * Warns when the man is not in the list, then removes him by index and refreshes the counts.
     */
    fun afterRemoved(man: Man) {
        var index = men.indexOf(man)
        if (index == -1) {
            Log2.warn("Man.dispose(), man not found in StreetLife.men")
        }
        men.removeAt(index)
        onCountChange()
    }

    /**
     * Unlike randomise, the man comes from createAnyone and is already wired to onManExit.
     */
    fun createRandomMan(): Man {
        val man = factory.createAnyone()
        man.randomise()
        man.onExit.add(onManExit)
        return man
    }

    /**
     * Undoes each listener that start added, then disposes the factory, the spawn controller and
     * any Moroz Claus controller.
     */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        val context = streetLife.context
        context.onChange.remove(onLandscapeContextChange)
        context.seasonalDecor.garlandsVisibleChanged.remove(onGarlandsVisibleChange)
        factory.dispose()
        spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
        morozClausController?.dispose()
        morozClausController = null
    }

    /**
     * A type of -1 means "choose for me". During the kids condition it tries a school mate first,
     * then the surprise roll, and otherwise falls back to type 1 with kids and type 3 without.
     */
    protected open fun doRandomiseMan(def: Int): Man {
        var type = def
        var man: Man? = null
        val isKidsCondition = isKidsCondition()
        if (type == -1) {
            if (isKidsCondition) {
                man = rollSchoolMate()
            }
            if (man == null) {
                man = rollSurpriseMan()
            }
            type = if (isKidsCondition) 1 else 3
        }

        if (man == null) {
            man = factory.createForType(type)
            // Seated men need a fixed height, matching randomiseChairMan.
            if (type == 6) {
                man.requireSit = true
                man.randomHeight = false
            }
            man.randomise()
        }
        return man
    }

    /**
     * The wait area chance grows with their count: 2 areas give 0.4, and 5 or more always choose
     * one. Type 6 men may then head for a different street bench.
     */
    protected open fun doRandomiseRouteFinish(man: Man, start: StreetLocation?, isGo: Boolean): StreetLocation {
        var waitAreas = streetLife.waitAreas
        var r = RandomSource.random.nextFloat()
        if (r < waitAreas.size * 0.2) {
            var area = waitAreas[RandomUtil.randomInt(0, waitAreas.size - 1)]
            return area.randomizeEntranceLocation()
        }
        var finish: StreetLocation? = null
        if (ClassicManFactory.isOfType(man, 6)) {
            val benches = streetLife.streetBenches
            if (RandomSource.random.nextFloat() < benches.size * 0.2) {
                val i = RandomUtil.randomInt(0, benches.size - 1)
                val bench = benches[i]
                val benchFinish = bench.randomizeEntranceLocation(man)
                // A bench finish is used only when the start is itself a bench location on a
                // different bench. Otherwise the choice falls through to roads.
                if (benchFinish != null && start is BenchLocation && start.seat.bench !== benchFinish.seat.bench) {
                    return benchFinish
                }
            }
        }
        // By default t below 0.5 picks a street end, below 0.75 picks an avenue, and the rest
        // picks a gate. With isGo set or no gates, it is 0.7 street and 0.3 avenue, with no gate.
        var streetEntranceThreshold = 0.5f
        var avenueExitThreshold = 0.75f
        if (isGo || !streetLife.haveGates()) {
            streetEntranceThreshold = 0.7f
            avenueExitThreshold = 1f
        }
        // Making the street threshold equal the avenue one leaves the avenue band empty, so only
        // street ends or gates remain.
        if (!streetLife.avenueEntranceEnabled || man.profileProjection) {
            streetEntranceThreshold = avenueExitThreshold
        }
        var t = RandomSource.random.nextFloat()
        if (t < streetEntranceThreshold) {
            var index = (RandomSource.random.nextFloat() *
                    streetLife.manStreetIndices.size).toInt()
            var d = streetLife.manStreetIndices[index]
            var street = streetLife.roads[d] as Street
            var anchor = 2
            if (RandomSource.random.nextFloat() < 0.5) {
                anchor = 1
            }
            // When the street end matches the start, the opposite anchor is used so the route
            // crosses the street.
            if (start != null && start.road === street && start.anchor == anchor) {
                anchor = if (start.anchor == 1) 2 else 1
            }
            finish = randomiseStreetEntrance(street, anchor)
        } else if (t < avenueExitThreshold) {
            var index = (RandomSource.random.nextFloat() * streetLife.avenues.size).toInt()
            var d = streetLife.avenues[index]
            // When the avenue matches the start, the next avenue in the list, wrapping around, is
            // used instead.
            if (start != null && start.road === d) {
                index = (index + 1) % streetLife.avenues.size
                d = streetLife.avenues[index]
            }
            finish = randomiseAvenueEntrance(d)
        } else if (t < 1) {
            val gate = if (start is GateLocation) start else null
            finish = streetLife.randomiseGate(gate)
        }
        // Throws if no branch produced a location.
        return checkNotNull(finish)
    }

    /**
     * Cafe entrances take priority once due, then the cafe timer is reset. Next comes a 10% car
     * ride when cars, a car controller and gates exist. Only then does an ordinary walker spawn.
     */
    protected fun doSpawn(isGo: Boolean) {
        val ticker = ticker
        if (isGo && streetLife.cafe != null && this.cafeEntranceTime < ticker.lastTime) {
            enterToCafe()
            scheduleEnterToCafe()
            return
        }
        if (isGo && RandomSource.random.nextFloat() < 0.1 && StreetLife.spawnCars && streetLife.carsController != null && streetLife.haveGates()) {
            spawnManWithCarRide()
            return
        }
        var schoolMate = false
        var village = false
        val man = doRandomiseMan(-1)
        man.onExit.add(onManExit)
        // A type 4 man walks toward school in the morning window. In the afternoon window he is
        // marked village, which keeps him from spawning in a gate.
        if (man.type == 4) {
            if (isGoToSchoolTime()) {
                schoolMate = true
            } else if (isGoFromSchoolTime()) {
                village = true
            }
        }
        //spawn inside gate
        if (isGo && !village && RandomSource.random.nextFloat() < 0.25) {
            // A busy gate falls back to the road start below instead of queueing.
            val gateLocation = randomiseEntranceLocation()
            if (!gateLocation.isBusy) {
                gateLocation.spawn(man)
                return
            }
        }
        // Go spawns begin at a road entrance, while initial population starts anywhere along a
        // road.
        val start = if (isGo) randomiseRoadEntrance(man) else randomiseRoadSpawnLocation(man)
        // The schoolMate flag, not isGo, is what reaches the finish chooser. This affects only the
        // gate and threshold choice.
        val finish = randomiseRouteFinish(man, start, schoolMate)
        val list = router.buildRoute(start, finish)
        man.runScript(ManRouteScript(man, list))
    }

    /**
     * Kids appear only from 7 through 21 local hours, and not below -30 feels-like.
     */
    protected fun isKidsCondition(): Boolean {
        var context = streetLife.context
        var time = context.moment
        var weather = context.weather
        var temp = weather.feelsLikeTemperature.safeValue
        if (time.getLocalRealHour() < 7) return false
        if (time.getLocalRealHour() > 21) return false
        // temp == temp is false only for NaN, so an unknown temperature does not block kids.
        if (temp == temp && temp < -30) return false
        return true
    }

    /**
     * Populates benches, cafe and wait areas, then spawns men up to the given count,
     * or up to the expected count when count is -1.
     * */
    @JvmOverloads
    fun populate(count: Int = -1) {

        // With no temperature, nothing is placed at all, not even on benches or in the cafe.
        if (!StreetLife.spawnMen) return
        if (!streetLife.context.weather.temperature.isProvided) return

        populateBenches()
        populateCafe()
        populateWaitAreas()

        // Men seated above already count toward men.size when added. A negative total makes the
        // loop run zero times.
        val total = (if (count == -1) findExpectedCount() else count) - men.size
        for (i in 0 until total) {
            spawn(false)
        }
    }

    /**
     * Head count uses random rounding. For example, maxSaturation 3 at density 0.5 gives 1.5 + 1 −
     * u, which truncates to 2 when u ≤ 0.5 and to 1 otherwise, averaging 1.5.
     */
    fun populateWaitAreas() {
        var waitAreas = streetLife.waitAreas
        for (area in waitAreas) {
            var density = densityController.findCurrentDensity()
            var count = (area.maxSaturation * density + 1 - RandomSource.random.nextFloat()).toInt()
            for (i in 0 until count) {
                var start = area.randomizeSpawnLocation()
                var man = doRandomiseMan(-1)
                man.onExit.add(onManExit)
                man.selectStreetLocation(start)
                var script = ManWaitAreaScript(area, man)
                man.runScript(script)
            }
        }
    }

    /**
     * Returns a man without onExit wiring, unlike createRandomMan.
     */
    fun randomise(type: Int): Man {
        val man = factory.createForType(type)
        man.randomise()
        return man
    }

    /**
     * Returns null when avenue entrances are disabled. Otherwise it returns the z2 end of the
     * given or a random avenue, with direction 3 and x taken from the road at that z.
     */
    @JvmOverloads
    fun randomiseAvenueEntrance(avenue: Avenue? = null): StreetLocation? {
        if (!streetLife.avenueEntranceEnabled) return null
        val road = avenue ?: streetLife.avenues[(RandomSource.random.nextFloat() * streetLife.avenues.size).toInt()]
        val sl = StreetLocation()
        sl.road = road
        sl.anchor = 2
        sl.direction = 3
        sl.z = road.z2.toFloat()
        sl.x = road.getXForZ(sl.z, sl.direction)
        return sl
    }

    /**
     * z is interpolated between z2 and z1. Direction 0 leaves both direction and x unset for the
     * caller.
     */
    @JvmOverloads
    fun randomiseAvenueLocation(avenue: Avenue?, direction: Int = 0): StreetLocation {
        var road = avenue
        if (road == null) {
            road = streetLife.avenues[(RandomSource.random.nextFloat() * streetLife.avenues.size).toInt()]
        }
        val sl = StreetLocation()
        sl.road = road
        var r = RandomSource.random.nextFloat()
        sl.z = road.z2 + (road.z1 - road.z2) * r
        // check if the point is not within any street location
        val street = streetLife.findStreetForZ(sl.z)
        // A point inside a street's z range is moved one unit past that street's z1 or z2 edge.
        if (street != null) {
            sl.z = if (RandomSource.random.nextFloat() < 0.5) (street.z1 + 1) else (street.z2 - 1)
        }
        if (direction != 0) {
            sl.direction = direction
            sl.x = road.getXForZ(sl.z, sl.direction)
        }
        return sl
    }

    /**
     * Profile-projection men start mid-street. Others take a street end with a 0.7 chance, and
     * otherwise an avenue end, falling back to a street end when no avenue entrance is returned.
     */
    fun randomiseRoadEntrance(man: Man): StreetLocation {
        if (man.profileProjection) {
            return randomiseStreetLocation(null)
        }
        var streetEntranceThreshold = 0.7f
        var streetExitThreshold = 1f
        var avenueExitThreshold = streetExitThreshold
        if (!streetLife.avenueEntranceEnabled) {
            streetEntranceThreshold = 1f
            avenueExitThreshold = 1f
        }
        var t = RandomSource.random.nextFloat()
        var finish: StreetLocation? = null
        if (t < streetEntranceThreshold) {
            finish = randomiseStreetEntrance(null)
        } else if (t < avenueExitThreshold) {
            finish = randomiseAvenueEntrance()
            // randomiseAvenueEntrance returns null when avenue entrances are disabled.
            if (finish == null) {
                finish = randomiseStreetEntrance(null)
            }
        }
        return checkNotNull(finish)
    }

    fun randomiseRoute(start: StreetLocation, finish: StreetLocation): ArrayList<StreetLocation> {
        return router.buildRoute(start, finish)
    }

    /**
     * Profile-projection men may only start on a Street and finish at one of its ends. A start
     * anchor of -1 picks either end at random. All other men go through doRandomiseRouteFinish.
     */
    @JvmOverloads
    fun randomiseRouteFinish(man: Man, start: StreetLocation, isGo: Boolean = false): StreetLocation {
        if (man.profileProjection) {
            if (start.road is Street) {
                val anchor: Int
                if (start.anchor == -1) {
                    anchor = if (RandomSource.random.nextFloat() < 0.5) {
                        1
                    } else {
                        2
                    }
                } else {
                    // just take opposite anchor
                    anchor = if (start.anchor == 1) {
                        2
                    } else {
                        1
                    }
                }
                if (start.road !is Street) {
                    Log2.warn("road is not Street")
                }
                return randomiseStreetEntrance(start.road as Street, anchor)
            } else {
                throw IllegalStateException("start.road is not Street for profileProjection")
            }
        }
        return doRandomiseRouteFinish(man, start, isGo)
    }

    /**
     * The index is drawn from manStreetIndices, so only the streets listed there can be chosen.
     */
    fun randomiseStreet(): Street {
        val i = (RandomSource.random.nextFloat() * streetLife.manStreetIndices.size).toInt()
        return streetLife.streets[streetLife.manStreetIndices[i]]
    }

    /**
     * x and z come from the street's own randomisers. The direction is 1 or 2 with equal odds.
     */
    fun randomiseStreetLocation(s: Street?): StreetLocation {
        val street = s ?: randomiseStreet()
        val sl = StreetLocation()
        sl.road = street
        sl.x = street.randomiseX()
        sl.z = street.randomiseZ()
        sl.direction = if (RandomSource.random.nextFloat() < 0.5) 1 else 2
        return sl
    }

    /**
     * Anchor 1 puts the man at x1 heading in direction 2, and anchor 2 puts him at x2 heading in
     * direction 1. An anchor of -1 chooses one at random.
     */
    @JvmOverloads
    fun randomiseStreetEntrance(s: Street? = null, anchor: Int = -1): StreetLocation {
        val street = s ?: randomiseStreet()
        val sl = StreetLocation()
        sl.road = street
        sl.anchor = if (anchor == -1) {
            if (RandomSource.random.nextFloat() < 0.5) 1 else 2
        } else {
            anchor
        }
        if (sl.anchor == 1) {
            sl.x = street.x1.toFloat()
            sl.direction = 2
        } else {
            sl.x = street.x2.toFloat()
            sl.direction = 1
        }
        var r = RandomSource.random.nextFloat()
        // Since 1 − r lies in (0, 1], z falls between z2 and z1 and can equal z1 but never z2
        // exactly.
        sl.z = street.z2 + (street.z1 - street.z2) * (1 - r)
        return sl
    }

    /**
     * Overridable hook. It currently only rolls for a bear.
     */
    protected fun rollSurpriseMan(): Man? = rollBear()

    fun spawn(isGo: Boolean) {
        doSpawn(isGo)
    }

    /**
     * The man is placed straight into the chair, with no walk or script.
     */
    fun spawnManInChair(location: CafeChairLocation?) {
        val man = randomiseChairMan()
        man.selectStreetLocation(location)
    }

    /**
     * A type 1 man rides to a random gate from a random anchor. The script is only started when
     * that gate is a StreetDoorLocation.
     */
    fun spawnManWithCarRide() {
        var man = randomise(1)
        val gates = streetLife.gateLocations
        val count = gates.size
        val index = (count * RandomSource.random.nextFloat()).toInt()
        val gate = gates[index] as? StreetDoorLocation
        if (gate != null) {
            val anchor = if (RandomSource.random.nextFloat() < 0.5) 1 else 2
            var script = CarRideToDoorScript(man, gate, anchor)
            script.isPlay = true
            script.ticker = streetLife.context.ticker
            script.start()
        }
    }

    /**
     * onSpawn is attached before the initial fill and the schedule. The context and decor
     * listeners come last and are removed again in dispose.
     */
    fun start() {
        var spawnController = spawnController
        spawnController.onSpawn.add(onSpawn)
        populate()
        scheduleSpawn()
        scheduleEnterToCafe()
        updateMorozClausControllerEnabled()
        var context = streetLife.context
        context.onChange.add(onLandscapeContextChange)
        context.seasonalDecor.garlandsVisibleChanged.add(onGarlandsVisibleChange)
    }

    companion object {
        /**
         * Average lifetime passed to the spawn controller on every reschedule.
         */
        private const val AVERAGE_MAN_LIFE: Long = 20000
    }
}
