/*
 * Sets up the street life of one town scene: roads, intersections, door and cafe locations,
 * vehicle and ghost controllers, and a few debug actions. doCreatePreloadTask must run before
 * doStart, because doStart throws unless actorsPreloadTask is set. doStart then takes the
 * preloaded sprite tree and armature factories and drops the task. It builds the map from
 * roadArray and intersectionArray, reads identityVolumeZ from street 1 and wires the doors, which
 * also builds the cafe. doDispose cancels a preload that is still running and frees the sprite
 * tree only after a start.
 */
package app.town.americana

import app.americana.AmericanaLandscape
import app.common.Log2
import rs.lib.mp.task.Task
import rs.lib.mp.script.Script
import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.bench.BenchSeat
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.CafeTable
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * Street life for the Americana landscape; setupDoors casts view.landscape to AmericanaLandscape,
 * so it fails with any other landscape.
 */
class AmericanaStreetLife(version: String) : StreetLife(version) {
    /**
     * Set by doCreatePreloadTask and cleared by doStart or doDispose, so outside that window it is
     * null.
     */
    private var actorsPreloadTask: ClassicTownActorsPreloadTask? = null

    /**
     * Entry order matters. Code below reads streets by index and casts index 0 and 3 to CarStreet
     * and reads 1 and 4 as plain streets, matching this array.
     */
    var roadArray: Array<Road> = arrayOf(
        CarStreet(0f, 1200f, 831f, 810f, arrayOf(
            StreetLane(1, 831f, 831f),
            StreetLane(2, 800f, 800f)
        )
        ),
        Street(0f, 1200f, 852f, 860f),
        Street(0f, 1200f, 975f),
        CarStreet(0f, 1200f, 1000f, 1070f, arrayOf(
            StreetLane(1, 1050f, 1050f),
            StreetLane(2, 1000f, 1000f)
        )
        ),
        Street(0f, 1200f, 1085f, 1095f),
        Avenue(403f, 403f, 25f, 30f, 1095f, 860f),
        Avenue(790f, 790f, 25f, 30f, 1095f, 860f)
    )

    /**
     * Passed with roadArray to initMap in doStart; the ten entries pair each first argument 0 to 4
     * with each second argument 0 and 1.
     */
    private val intersectionArray: Array<Intersection> = arrayOf(
        Intersection(0, 0),
        Intersection(1, 0),
        Intersection(2, 0),
        Intersection(3, 0),
        Intersection(4, 0),
        Intersection(0, 1),
        Intersection(1, 1),
        Intersection(2, 1),
        Intersection(3, 1),
        Intersection(4, 1)
    )

    /**
     * Adds two tables with two chairs each, all on street 1, and stores the cafe in this.cafe
     * before returning it. Coordinates are scaled by vectorScale, so with s = 2 the first chair's
     * 626 becomes 1252.
     */
    private fun buildCafe(): Cafe? {
        val s = vectorScale
        val street = streets[1]
        val cafe = Cafe(this@AmericanaStreetLife)
        this.cafe = cafe
        val table = CafeTable("cafeTable1")
        cafe.addTable(table)
        var location: CafeChairLocation? = CafeChairLocation(
            "cafeChair1", street, 626 * s, 890 * s, 620 * s, 1117 * s, 2
        )
        // location is declared nullable, so only this first use needs the non-null assertion.
        location!!.cafe = cafe
        location.table = table
        cafe.addChair(location)
        location = CafeChairLocation("cafeChair2", street, 654 * s, 890 * s, 660 * s, 1117 * s, 1)
        location.cafe = cafe
        location.table = table
        cafe.addChair(location)
        val table2 = CafeTable("cafeTable2")
        cafe.addTable(table2)
        location = CafeChairLocation("cafeChair3", street, 724 * s, 890 * s, 715 * s, 1117 * s, 2)
        location.cafe = cafe
        location.table = table2
        cafe.addChair(location)
        location = CafeChairLocation("cafeChair4", street, 753 * s, 890 * s, 760 * s, 1117 * s, 1)
        location.cafe = cafe
        location.table = table2
        cafe.addChair(location)
        return cafe
    }

    private fun setupDoors() {
        val street = streets[1]
        val landscape: AmericanaLandscape = view!!.landscape as AmericanaLandscape
        val carStreet = streets!![0] as CarStreet
        val locations = listOf<StreetDoorLocation>(
            StreetDoorLocation(
                this@AmericanaStreetLife, landscape.houseLine1.firstLineHouse1.house.door, "house1", street, carStreet
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine1.streetArea.house.door, "house2", street, carStreet
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife, landscape.houseLine1.shopGroup.shop.door, "shop", street, carStreet
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife, landscape.houseLine1.cafeGroup.cafe.door, "cafe", street, carStreet
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine1.loungeArea.house.door, "house3", street, carStreet
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife, landscape.houseLine1.firstLineHouse4.house.door, "house4", street, carStreet
            )
        )

        // roadArray gives car street 0 two lanes, so lanes[0] exists unless the map is built from
        // other roads.
        val lanes = carStreet.lanes
            ?: throw IllegalStateException("Required value was null.")
        lanes[0].pois = locations
        for (i in locations.indices) {
            // Throws ClassCastException if a StreetDoorLocation is not a GateLocation.
            val gateLocation = locations[i] as GateLocation
            this.addGateLocation(gateLocation)
            this.addEntranceLocation(gateLocation)
        }
        // buildCafe already sets this.cafe, so this assignment stores the same object again.
        this.cafe = buildCafe()

        val street2 = streets[4]
        val carStreet2 = streets!![3] as CarStreet
        val pois = listOf<StreetDoorLocation>(
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine2.churchHouse.door,
                "church",
                street2,
                carStreet2
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine2.townHall.door1,
                "townHall.door1",
                street2,
                carStreet2
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine2.townHall.door2,
                "townHall.door2",
                street2,
                carStreet2
            ),
            StreetDoorLocation(
                this@AmericanaStreetLife,
                landscape.houseLine2.secondLineHouse2.door,
                "house2",
                street2,
                carStreet2
            )
        )
        var i = 0
        while (i < pois.size) {
            val gateLocation = pois[i] as GateLocation
            this.addGateLocation(gateLocation)
            this.addEntranceLocation(gateLocation)
            i++
        }
        carStreet2.lanes!![0].pois = pois
    }

    /**
     * Adds a random man as an actor before asking bench 0 for a seat, and enters the seat only if
     * one was reserved. Throws if benches is null.
     */
    private fun seatManOnBench() {
        val man: Man = this.menController.randomise(6)
        man.speed = 0.1f
        addActor(man)
        val part = benches!![0]
        val seat: BenchSeat? = part!!.reserveSeat(man)
        if (seat == null) {
            Log2.info("All seats are busy")
            return
        }
        part.enter(seat)
    }

    /**
     * Walks a random man from x = 350 at a random z on street 1 to the location named "area2".
     * Throws ClassCastException if that name does not resolve to a StreetLocation; the finish
     * callback does nothing.
     */
    private fun sendManRoute() {
        val man: Man = this.menController.randomise(6)
        man.speed = 0.1f
        val street = streets[1]
        val start = StreetLocation()
        start.road = street
        start.x = 350f
        start.z = street.randomiseZ()
        val finish: StreetLocation = getLocation("area2") as StreetLocation

        val list: ArrayList<StreetLocation> = this.menController.randomiseRoute(start, finish)

        val script: Script = ManRouteScript(man, list)
        script.onFinishCallback = object : Script.OnFinishCallback {
            override fun onEvent(s: Script) {
            }
        }
        man.runScript(script)
    }

    /**
     * Gives Vespa and Harley motorbikes equal probabilities of 0.5. It is skipped when there is no
     * motorbikes controller.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val motorbikesController = this.motorbikesController
        if (motorbikesController != null) {
            val table = motorbikesController.probabilities
            table[MotorbikesController.VESPA] = 0.5f
            table[MotorbikesController.HARLEY] = 0.5f
        }
    }

    /**
     * Car types and their odds come from WeightedCarFactory.
     */
    override fun doCreateCarsController(): CarsController? {
        val controller = CarsController(this)
        controller.factory = WeightedCarFactory(this@AmericanaStreetLife)
        return controller
    }

    /**
     * The first ghost point gives x, y and z, the other four only x and z; requireNoNulls throws
     * if any entry is null.
     */
    override fun doCreateGhostsController(): GhostsController? {
        val controller: GhostsController = GhostsController(this)
        val points = arrayOf<LandscapePoint?>(
            LandscapePoint.xyz(540f, 300f, 1034f),
            LandscapePoint.xz(640f, 1146f),
            LandscapePoint.xz(315f, 1127f),
            LandscapePoint.xz(384f, 1047f),
            LandscapePoint.xz(590f, 1105f)
        )
        controller.vectorPoints = points.requireNoNulls()
        return controller
    }

    /**
     * Kept in actorsPreloadTask so that doStart can read its results.
     */
    override fun doCreatePreloadTask(): Task? {
        val task = ClassicTownActorsPreloadTask(context)
        val classicTownActorsPreloadTask = task
        this.actorsPreloadTask = task
        return classicTownActorsPreloadTask
    }

    /**
     * Order matters: the pending preload is cancelled first, and the sprite tree is disposed only
     * if doStart ran, since doStart assigns it; super.doDispose runs last.
     */
    override fun doDispose() {
        Log2.info("AmericanaStreeetLife.doDispose()")
        val classicTownActorsPreloadTask = this.actorsPreloadTask
        if (classicTownActorsPreloadTask != null) {
            Log2.info("classicTownActorsPreloadTask.isRunning()=" + classicTownActorsPreloadTask.isRunning)
            if (classicTownActorsPreloadTask.isRunning) {
                classicTownActorsPreloadTask.cancel()
            }
            this.actorsPreloadTask = null
        }
        if (this.isStarted) {
            this.actorsSpriteTree.dispose()
        }
        super.doDispose()
    }

    /**
     * Debug keys: "q" seats a man on a bench, "w" sends a man along a route, "e" spawns a car. The
     * method returns true only for these three, so other events stay unhandled.
     */
    override fun doSpecialEvent(event: String): Boolean {
        if (event == "q") {
            this.triggerBenchSeat()
            return true
        }
        if (event == "w") {
            this.triggerManRoute()
            return true
        }
        if (event == "e") {
            this.triggerCarSpawn()
            return true
        }
        return false
    }

    /**
     * Because the task reference is cleared after use, a second doStart without a new preload task
     * throws IllegalStateException.
     */
    override fun doStart() {
        super.doStart()
        Log2.info("AmericanaStreetLife.doStart()")
        val classicTownActorsPreloadTask = this.actorsPreloadTask
        if (classicTownActorsPreloadTask == null) {
            throw IllegalStateException("Required value was null.")
        }
        actorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        this.armatureFactoryCollection = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        this.actorsPreloadTask = null
        // initMap must come before the next two lines, which read streets.
        initMap(roadArray, intersectionArray)
        identityVolumeZ = this.streets.get(1).z2
        this.setupDoors()
    }

    /**
     * Throws IllegalStateException when no cars controller exists.
     */
    private fun triggerCarSpawn() {
        val carsController = this.carsController
        if (carsController == null) {
            throw IllegalStateException("Required value was null.")
        }
        carsController.spawn(false)
    }

    private fun triggerBenchSeat() {
        this.seatManOnBench()
    }

    private fun triggerManRoute() {
        this.sendManRoute()
    }
}
