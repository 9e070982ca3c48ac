/*
 * Drives the people around the station: one street, three waiting areas, four benches, lanterns,
 * and eight house and terminal doors used as gates and entrances. doCreatePreloadTask creates the
 * preload task that supplies the sprite tree and armatures, and doStart reads them, so loading
 * must be finished before doStart runs. doStart also assigns bench1, which
 * doLandscapeContextChange later shows or hides depending on whether the context is restricted.
 * spawnPassengers sends men from the waiting areas either to a street end or to a door, and the
 * special events q, w and e populate the waiting areas, send a test walker or do nothing.
 */
package app.station

import app.common.FloatRange
import observable.LandscapeContextDelta
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class StationStreetLife(path: String) : StreetLife(path) {
    /**
     * Set in doStart. This is the only bench that is shown and registered solely while the context
     * is not restricted.
     */
    private lateinit var bench1: StreetBenchPart
    private lateinit var classicTownActorsPreloadTask: ClassicTownActorsPreloadTask

    /**
     * There are no intersections; doStart passes this empty array to initMap and copies it into
     * intersections.
     */
    private val intersectionArray = arrayOf<Intersection>()
    /**
     * The single road. spawnPassengers and doStart cast roads[0] to Street, which relies on this
     * entry.
     */
    private val roadArray: Array<Road> = arrayOf(
        Street(0f, 1200f, 780f, 790f)
    )

    override fun doCreateMenController(): MenController = MenController(this)
    override fun doCreateMotorbikesController(): MotorbikesController? = null

    override fun doCreateGhostsController(): GhostsController {
        val controller = GhostsController(this)
        val zPoints = arrayOf(
            LandscapePoint.xz(414f, 1166f),
            LandscapePoint.xz(600f, 1018f),
            LandscapePoint.xz(600f, 1145f),
            LandscapePoint.xz(365f, 982f)
        )
        controller.vectorPoints = zPoints
        return controller
    }

    /**
     * The number of passengers is passengerDensity times 12, truncated, so density 0.5 gives 6 men
     * and 0.1 gives 1 (1.2 truncated). Each man starts at a random entrance of a uniformly chosen
     * wait area. With 30% chance he heads for a street end; otherwise he heads for a random gate
     * among the door locations added in addDoorLocations.
     */
    fun spawnPassengers(train: PassengerTrain) {
        // Fails with IllegalStateException when there is no men controller.
        val controller = menController ?: error("Required value was null.")
        val n = (train.passengerDensity * 12).toInt()
        var i = 0
        while (i < n) {
            val man = controller.createRandomMan()
            // Math.random() is below 1, so truncating its product with size gives an index from 0
            // to size - 1.
            val areaIndex = (Math.random() * waitAreas.size).toInt()
            val from = waitAreas[areaIndex].randomizeEntranceLocation()
            val to: StreetLocation?
            if (Math.random() < 0.3) {
                val road = roads[0] as Street
                // Leave through the street end on the passenger's side of the screen
                to = controller.randomiseStreetEntrance(road, if (from.x < stage.width / 2f) 1 else 2)
            } else {
                to = randomiseGate()
            }
            val moves = controller.router.buildRoute(from, to)
            val ts: ManRouteScript = ManRouteScript(man, moves)
            man.runScript(ts)
            i++
        }
    }

    /**
     * Clears every man from the wait areas and from the occupied bench seats.
     */
    fun disposeAllMen() {
        for (waitArea in waitAreas) {
            waitArea.disposeAllMen()
        }
        for (bench in benches) {
            for (seat in bench.seats) {
                val man = seat.man
                // Every seated man is disposed, so no one remains on the benches after the clear.
                if (man != null && seat.occupied) {
                    man.dispose()
                }
            }
        }
    }

    override fun doCreatePreloadTask(): Task {
        // The task is kept in a field so doStart can read its sprite tree and armature factories
        // once loading is done.
        classicTownActorsPreloadTask = ClassicTownActorsPreloadTask(context)
        return classicTownActorsPreloadTask
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        // Restricted mode hides bench1. The haveBench check adds or removes it only when its
        // registered state differs from the wanted one, so repeated context changes never add it
        // twice.
        val z = !context.state.isRestricted()
        bench1.isVisible = z
        if (haveBench(bench1) != z) {
            if (z) {
                addBench(bench1)
            } else {
                removeBench(bench1)
            }
        }
    }

    /**
     * Returns true when the event is q, w or e and has been handled; any other string returns
     * false.
     */
    override fun doSpecialEvent(event: String): Boolean {
        if (event == "q") {
            populateWaitAreasNow()
            return true
        } else if (event == "w") {
            sendMan()
            return true
        } else if (event == "e") {
            noOp()
            return true
        }
        return false
    }

    override fun doStart() {
        // These fields are read from the preload task, so that task has to be finished before
        // doStart.
        actorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        armatureFactoryCollection = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        // roads is filled before initMap runs and before roads[0] is read below.
        roads = roadArray.toList()
        intersections = intersectionArray.toMutableList()
        initMap(roadArray, intersectionArray)
        val landscape = landscape as StationLandscape2
        val projection = view.projector
        // frameZoom is the depth at screen y 1165 (scaled) divided by the projector zoom; for
        // example, depth 2 with zoom 4 gives 0.5.
        val z2Bridge = projection.computeDepth(1165f * vectorScale)
        val frameZoom = z2Bridge / projection.zoom

        add(Lanterns(4, frameZoom, landscape.windModel))

        val road = roads[0] as Street
        identityVolumeZ = road.z2
        // All four benches and the flowers share this z (791 scaled) and the seat screen y (1150
        // scaled).
        val localZ = 791 * vectorScale
        val screenY = 1150 * vectorScale
        val firstBench = StreetBenchPart(this, road, "bench1", 170f, 2)
        firstBench.z = localZ
        // setPseudoZ is called on this street life itself, once per bench, each time with the same
        // value.
        setPseudoZ(localZ)
        firstBench.seatPopulateMaxChance = .5f
        firstBench.seatScreenY = screenY
        firstBench.screenXRange = FloatRange(320f * vectorScale, 340f * vectorScale)
        add(firstBench)
        // bench1 follows the same rule as doLandscapeContextChange: it is visible and registered
        // only when the context is not restricted.
        val unrestricted = !context.state.isRestricted()
        firstBench.isVisible = unrestricted
        if (unrestricted) {
            addBench(firstBench)
        }
        this.bench1 = firstBench
        var bench2: BenchPart = StreetBenchPart(this, road, "bench2", 170f, 2)
        // bench2 to bench4 set goodWeatherOnly to false, while bench1 keeps the default.
        bench2.goodWeatherOnly = false
        bench2.z = localZ
        setPseudoZ(localZ)
        bench2.seatPopulateMaxChance = .5f
        bench2.seatScreenY = screenY
        bench2.screenXRange = FloatRange(489f * vectorScale, 512f * vectorScale)
        add(bench2)
        addBench(bench2)
        var bench3: BenchPart = StreetBenchPart(this, road, "bench3", 170f, 2)
        bench3.goodWeatherOnly = false
        bench3.z = localZ
        setPseudoZ(localZ)
        bench3.seatPopulateMaxChance = .5f
        bench3.seatScreenY = screenY
        bench3.screenXRange = FloatRange(592f * vectorScale, 612f * vectorScale)
        add(bench3)
        addBench(bench3)
        var bench4: BenchPart = StreetBenchPart(this, road, "bench4", 170f, 2)
        bench4.goodWeatherOnly = false
        bench4.z = localZ
        setPseudoZ(localZ)
        bench4.seatPopulateMaxChance = .5f
        bench4.seatScreenY = screenY
        bench4.screenXRange = FloatRange(874f * vectorScale, 905f * vectorScale)
        add(bench4)
        addBench(bench4)
        var part = SnowGroundPart("flowers", 170f)
        add(part)
        part.setPseudoZ(localZ)
        // Three wait areas span the full road depth z1..z2, at x 110-365, 450-640 and 800-1000
        // before scaling.
        val waitArea = WaitArea(this, road, 110 * vectorScale, road.z1, 365 * vectorScale, road.z2)
        val wa1 = WaitArea(this, road, 450 * vectorScale, road.z1, 640 * vectorScale, road.z2)
        val wa2 = WaitArea(this, road, 800 * vectorScale, road.z1, 1000 * vectorScale, road.z2)
        waitAreas.add(waitArea)
        waitAreas.add(wa1)
        waitAreas.add(wa2)
        // This runs last because it reads the landscape's buildings and streets[0].
        addDoorLocations()
    }

    /**
     * Registers the doors of five houses and three terminal doors, each both as a gate and as an
     * entrance, so randomiseGate in spawnPassengers can pick any of them.
     */
    private fun addDoorLocations() {
        val road = streets[0]
        val landscape = landscape as StationLandscape2
        val locations = arrayOfNulls<StreetDoorLocation>(8)
        locations[0] = StreetDoorLocation(this, landscape.buildings.house1.door, "house1", road, null)
        locations[1] = StreetDoorLocation(this, landscape.buildings.house2.door, "house2", road, null)
        locations[2] = StreetDoorLocation(this, landscape.buildings.house3.door, "house3", road, null)
        locations[3] = StreetDoorLocation(this, landscape.buildings.terminal.door1, "terminal1", road, null)
        locations[4] = StreetDoorLocation(this, landscape.buildings.terminal.door2, "terminal2", road, null)
        locations[5] = StreetDoorLocation(this, landscape.buildings.terminal.door3, "terminal3", road, null)
        locations[6] = StreetDoorLocation(this, landscape.buildings.house4.door, "house4", road, null)
        locations[7] = StreetDoorLocation(this, landscape.buildings.house5.door, "house5", road, null)

        for (i in 0 until 8) {
            // Every slot from 0 to 7 is assigned above, so the !! does not throw.
            val location = locations[i]!!
            addGateLocation(location)
            addEntranceLocation(location)
        }
    }

    private fun noOp() {
    }

    private fun populateWaitAreasNow() {
        menController.populateWaitAreas()
    }

    /**
     * A randomised boy crosses from x 340 to x 820 (scaled) at one random depth, so he walks
     * straight along x.
     */
    private fun sendManAcrossStreet() {
        val man = menController.factory.createMan("boy")
        man.randomise()
        val road = streets[0]
        val fromLocation = StreetLocation()
        fromLocation.road = road
        fromLocation.x = 340 * vectorScale
        fromLocation.z = road.randomiseZ()
        val toLocation = StreetLocation()
        toLocation.x = 820 * vectorScale
        toLocation.z = fromLocation.z
        toLocation.road = road
        val route = menController.randomiseRoute(fromLocation, toLocation)
        man.runScript(ManRouteScript(man, route))
    }

    private fun sendMan() {
        sendManAcrossStreet()
    }
    /**
     * Returns the roads list set in doStart, not the private roadArray field.
     */
    fun roadArray() = roads
}
