/*
 * Runs the street scene of a landscape. It holds the road network, street locations, benches, wait
 * areas and the live list of actors, and keeps that list in step with the display container.
 * initMap builds streets and avenues from arrays, scales their coordinates and links the
 * intersections. doAfterAttach then creates the controllers that spawn actors, and doDetach clears
 * the actors and disposes those controllers. Actors come in through addActor and leave through
 * removeActor, and both notify the men or cars controller. A release tap on the stage makes nearby
 * creatures jump.
 */
package yo.lib.gl.town.street

import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import kotlin.random.Random
import observable.LandscapeContextDelta
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.ActorSupport
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.SpriteTree
import app.util.FloatMath
import yo.lib.gl.stage.landscape.ParticleManager
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.waitarea.WaitArea
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Subclasses customise the scene through the protected doCreate hooks, which doAfterAttach calls,
 * and through initMap, which supplies the road network.
 */
open class StreetLife(name: String) : LandscapePart(name) {
    @JvmField
    var avenueEntranceEnabled = false

    //all landscape actors e.g. cars, men
    private val actors = ArrayList<LandscapeActor>()

    @JvmField
    var streets = ArrayList<Street>()

    @JvmField
    var avenues = ArrayList<Avenue>()

    /**
     * Maps each location id to its location. addLocation, addGateLocation and addEntranceLocation
     * fill it, and getLocation reads it.
     */
    private val idToLocationMap = HashMap<String, StreetLocation>()

    @JvmField
    var entranceLocations = ArrayList<GateLocation>()

    @JvmField
    var gateLocations = ArrayList<GateLocation>()

    // all benches
    @JvmField
    var benches = ArrayList<BenchPart>()

    @JvmField
    var streetBenches = ArrayList<StreetBenchPart>()

    @JvmField
    var waitAreas = ArrayList<WaitArea>()

    lateinit var roads: List<Road>

    lateinit var intersections: MutableList<Intersection>

    lateinit var carStreetIndices: MutableList<Int>

    lateinit var manStreetIndices: MutableList<Int>

    /**
     * Overwritten with the location's trafficSide on attach and on every landscape context change,
     * so the value 2 holds only before attach.
     */
    var countryTrafficSide = 2

    /**
     * Dispatched when the street life is detached; scripts running on it cancel themselves.
     */
    val onDetach = Signal<Any>()

    lateinit var menController: MenController

    var carsController: CarsController? = null
        protected set

    var catController: CatsController? = null
        private set

    var dogWalkersController: DogWalkersController? = null
        private set

    var bikesController: BikesController? = null
        private set

    var motorbikesController: MotorbikesController? = null
        private set

    var carriagesController: CarriagesController? = null
        private set

    private var ghostsController: GhostsController? = null

    var cafe: Cafe? = null

    @JvmField
    var armatureFactoryCollection: ArmatureFactoryRegistry? = null

    lateinit var actorsSpriteTree: SpriteTree

    @JvmField
    var identityVolumeZ = Float.NaN

    lateinit var creatureContext: StreetCreatureContext
    /**
     * Set only for the duration of doDetach, so that addActor rejects new actors while the scene
     * is being emptied.
     */
    private var isDetaching = false

    var particleManager: ParticleManager? = null
        private set

    init {
        // With debug flags on, spawnAll overrides all three spawn switches. Because they live in
        // the companion, this affects every StreetLife instance.
        if (DebugFlags.enabled) {
            val spawnAll = StreetLife.spawnAll
            spawnCreatures = spawnAll
            spawnMen = spawnAll
            spawnCars = spawnAll
        }
    }

    /**
     * Removes an actor that disposes itself. addActor subscribes this listener and removeActor
     * unsubscribes it, so an actor is never removed twice through it.
     */
    var onActorDisposed: EventListener<ActorEvent> = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            val e = value as ActorEvent
            val actor = e.actor as LandscapeActor
            removeActor(actor)
        }
    }

    protected open fun doCreateMenController(): MenController {
        return MenController(this)
    }

    /**
     * The base scene has no cars controller. A subclass must override this before any Car is
     * added, because addActor and removeActor require a non-null controller for cars.
     */
    protected open fun doCreateCarsController(): CarsController? {
        return null
    }

    protected open fun doCreateGhostsController(): GhostsController? {
        // The base version reports an exception to the crash reporter and returns null, so no
        // ghosts run unless a subclass overrides it.
        CrashReporter.logException(IllegalStateException("doCreateGhostsController() not implemented"))
        return null
    }

    protected open fun doCreateMotorbikesController(): MotorbikesController? {
        return MotorbikesController(this)
    }

    // the closer a creature is to the tap point, the higher and sooner it jumps
    private fun jumpCreaturesAroundTap(q: PointF2) {
        // Collects free street creatures, skipping those whose parachute is open, plus every man
        // seated on a cafe chair.
        val actors = ArrayList<StreetCreature>()
        for (actor in this.actors) {
            if (actor is StreetCreature && !actor.isParachuteOpen) {
                actors.add(actor)
            }
        }
        cafe?.chairs?.let { list ->
            for (c in list) {
                val man = c.man
                if (man != null) {
                    actors.add(man)
                }
            }
        }
        for (actor in actors) {
            // k is how far inside the 150 radius the actor stands. At distance 50, k is 100, so
            // the altitude is 2 + 40*100/150 ≈ 28.7 and the delay is 100*100/150 ≈ 66.7 ms. At
            // distance 0 the altitude is 42 and the delay is 100 ms.
            val distance = kotlin.math.hypot(q.x - actor.x, q.y - actor.y)
            if (distance < 150) {
                val radius = 150f
                val k = radius - distance
                actor.jumpMaxAltitude = 2 + 40f * k / radius
                actor.jumpDelayMs = k * 100f / radius
                actor.jumpAirTimeMs = 150f
                actor.jump()
            }
        }
    }

    private fun onStageMotion(value: PixiEvent?) {
        val e = value as PixiEvent
        // Bubbling is switched on for every event, and only release events that nobody halted
        // trigger the jump.
        e.bubbles = true
        if (!e.isReleaseEvent() || e.isPropagationHalted()) return
        val q = PointF2(e.getX(), e.getY())
        //covert coordinates to landscape container, so that no need to  lookup the proper child
        container.globalToLocal(q, q)
        jumpCreaturesAroundTap(q)
    }

    private fun reflectLocationInfo() {
        countryTrafficSide = context.getLocation().requireInfo().trafficSide
    }

    // picks a random gate, the next one if the given location was hit
    @JvmOverloads
    fun randomiseGate(location: StreetLocation? = null): GateLocation {
        // Picks an index in 0..size-1. If that gate is the given location, it steps to the next
        // index with wraparound: with 3 gates, a hit on index 2 gives 0. With a single gate, the
        // same location comes back. Callers need at least one gate (see haveGates).
        var index = (gateLocations.size * Random.nextFloat()).toInt()
        if (gateLocations[index] === location) {
            index = ++index % gateLocations.size
        }
        return gateLocations[index]
    }

    /**
     * Creates the controllers and starts spawning actors.
     */
    override fun doAfterAttach() {
        // The creature context, particle manager and traffic side are set up before the armature
        // check, so they exist even when no controllers are created.
        ActorSupport.prepare(container)
        val view = view
        creatureContext = StreetCreatureContext(this)
        particleManager = ParticleManager(view)
        reflectLocationInfo()

        // Without an armature factory, no controllers are created. menController stays
        // uninitialised, so addActor/removeActor for a Man would fail on the lateinit access.
        if (armatureFactoryCollection == null) {
            // we have no dragon bones support
            return
        }

        menController = doCreateMenController()
        // The men controller is always created when armatures exist, but it only starts when
        // spawnMen is set. Cars follow the same rule with spawnCars.
        if (spawnMen) menController.start()

        carsController = doCreateCarsController()
        if (spawnCars) carsController?.start()

        // Cats, dog walkers, bikes, motorbikes, carriages and ghosts are all gated by the single
        // spawnCreatures flag.
        if (spawnCreatures) {
            val catController = CatsController(this)
            catController.start()
            this.catController = catController
            val dogWalkers = DogWalkersController(this)
            dogWalkers.start()
            dogWalkersController = dogWalkers

            val bikes = BikesController(this)
            bikes.start()
            bikesController = bikes

            motorbikesController = doCreateMotorbikesController()
            motorbikesController?.start()

            val carriages = CarriagesController(this)
            carriages.start()
            carriagesController = carriages

            ghostsController = doCreateGhostsController()
            ghostsController?.start()
        }
        cafe?.attach()
        // Taps are listened to only when the armature factory exists.
        view.landscape.requireStage().onMotion.add(::onStageMotion)
    }

    override fun doDetach() {
        // The order matters. Scripts are told to cancel first. The actors are then removed while
        // the controllers are still alive, because removeActor notifies the men and cars
        // controllers. Only after that are the controllers disposed.
        isDetaching = true
        onDetach.dispatch(null)
        clear()
        cafe?.detach()
        // menController is lateinit and stays unset when doAfterAttach returned early for lack of
        // an armature factory.
        if (::menController.isInitialized) menController.dispose()
        carsController?.dispose()
        carsController = null
        catController?.dispose()
        catController = null
        dogWalkersController?.dispose()
        dogWalkersController = null
        bikesController?.dispose()
        bikesController = null
        motorbikesController?.dispose()
        motorbikesController = null
        carriagesController?.dispose()
        carriagesController = null
        ghostsController?.dispose()
        ghostsController = null
        particleManager?.dispose()
        particleManager = null
        view.landscape.requireStage().onMotion.remove(::onStageMotion)
        isDetaching = false
    }

    override fun doDispose() {
        // Disposes the map data, wait areas, cafe and armature factory. These outlive detach and
        // are reused by a later attach.
        idToLocationMap.clear()
        gateLocations.clear()
        for (it in waitAreas) it.dispose()
        cafe?.dispose()
        cafe = null
        armatureFactoryCollection?.dispose()
        armatureFactoryCollection = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        reflectLocationInfo()
    }

    /**
     * Returns the first Street in roads order with z2 <= z <= z1. For example, with z1 = 100 and
     * z2 = 50, z = 70 matches and z = 120 does not. Avenues are skipped, and null means no street
     * covers z.
     */
    fun findStreetForZ(z: Float): Street? {
        val n = roads.size
        for (i in 0 until n) {
            val r = roads[i]
            if (r is Street) {
                if (z > r.z1 || z < r.z2) {
                    continue
                }
                return r
            }
        }
        return null
    }

    fun getLocation(id: String): StreetLocation? {
        return idToLocationMap[id]
    }

    fun clear() {
        // Runs once per actor present at the start, and always takes the last one. removeActor
        // drops the listener before actor.dispose(), so disposing does not re-enter removeActor
        // through onActorDisposed.
        val n = actors.size
        for (i in 0 until n) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                Log2.log("actor is disposed, actor=$actor")
            }
            val n2 = actors.size
            removeActor(actor)
            // Each removal must shrink the list by exactly one. Anything else, such as a
            // controller callback that adds or removes actors, throws.
            if (n2 - 1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
        }
        actors.clear()
    }

    fun debugSetActorsSpriteTree(spriteTree: SpriteTree) {
        actorsSpriteTree = spriteTree
    }

    fun addActor(actor: LandscapeActor) {
        if (isDetaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        // A duplicate add throws rather than being ignored.
        if (actors.indexOf(actor) != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        container.addChild(actor)
        if (actor is Man) {
            menController.afterAdded(actor)
        } else if (actor is Car) {
            // A Car needs a non-null carsController; with the base doCreateCarsController this
            // throws.
            checkNotNull(carsController).afterAdded(actor)
        }
        actor.onDisposed.add(onActorDisposed)
    }

    /**
     * removeActor tolerates partial state. It detaches the actor only if the container is its
     * parent, and it only logs when the actor is missing from the list. It still notifies the
     * controllers in both cases.
     */
    fun removeActor(actor: LandscapeActor) {
        if (container === actor.parent) {
            container.removeChild(actor)
        }
        actor.onDisposed.remove(onActorDisposed)
        val index = actors.indexOf(actor)
        if (index != -1) {
            actors.removeAt(index)
        } else {
            Log2.log("actor not found in myActors, name=" + actor.name)
        }
        if (actor is Man) {
            menController.afterRemoved(actor)
        } else if (actor is Car) {
            checkNotNull(carsController).afterRemoved(actor)
        }
    }

    fun addBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.add(bench)
        }
        benches.add(bench)
    }

    fun removeBench(bench: BenchPart) {
        if (bench is StreetBenchPart) {
            streetBenches.remove(bench)
        }
        benches.remove(bench)
    }

    fun addEntranceLocation(location: GateLocation) {
        entranceLocations.add(location)
        addLocation(location)
    }

    fun addGateLocation(location: GateLocation) {
        gateLocations.add(location)
        addLocation(location)
    }

    fun addLocation(location: StreetLocation) {
        // The location id must be non-null. A repeated id replaces the earlier entry in the map,
        // while the gate and entrance lists keep both entries.
        idToLocationMap[checkNotNull(location.id)] = location
    }

    fun haveActor(man: Man): Boolean {
        return actors.indexOf(man) != -1
    }

    fun haveBench(bench: BenchPart): Boolean {
        return benches.contains(bench)
    }

    fun haveGates(): Boolean {
        return gateLocations.size != 0
    }

    /**
     * This holds the rule that an actor is in the actors list exactly when the container is its
     * parent. It returns that shared answer, and throws with diagnostics when the two disagree.
     */
    fun isChild(actor: LandscapeActor): Boolean {
        val c1 = actor.parent === container
        val c2 = actors.indexOf(actor) != -1
        if (c2 == c1) return c1
        throw RuntimeException("contract broken, actor=$actor, actor.parent=" + actor.parent + ", container=" + container + ", disposed=" + actor.isDisposed)
    }

    protected fun initMap(roads: Array<Road>, intersections: Array<Intersection>) {
        // The roads and intersections are copied into new lists, but the Road objects themselves
        // are shared and scaled in place below.
        this.roads = mutableListOf(*roads)
        this.intersections = mutableListOf(*intersections)
        val vectorScale = vectorScale
        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()
        val n = roads.size
        // Each road's init runs before its coordinates are scaled.
        for (i in 0 until n) {
            val source = roads[i]
            source.init(this)
            if (source is Street) {
                if (source is CarStreet) {
                    // These index lists hold positions in roads, not in streets. For example,
                    // roads [Street, Avenue, CarStreet] give manStreetIndices [0] and
                    // carStreetIndices [2], with the ids street-0 and street-1. The Avenue becomes
                    // avenue-0.
                    carStreetIndices.add(i)
                } else {
                    manStreetIndices.add(i)
                }
                streets.add(source)
                source.id = "street-" + (streets.size - 1)
                source.x1 *= vectorScale
                source.x2 *= vectorScale
                source.z1 *= vectorScale
                source.z2 *= vectorScale
                if (source is CarStreet) {
                    val lanes = source.lanes
                    for (lane in lanes) {
                        lane.street = source
                        lane.z1 = lane.z1 * vectorScale
                        lane.z2 = lane.z2 * vectorScale
                    }
                }
            } else if (source is Avenue) {
                avenues.add(source)
                source.id = "avenue-" + (avenues.size - 1)
                val a = source
                a.x1 *= vectorScale
                a.x2 *= vectorScale
                a.z1 *= vectorScale
                a.z2 *= vectorScale
                a.width1 *= vectorScale
                a.width2 *= vectorScale
            }
        }
        // Intersections refer to streets and avenues by their index in the streets and avenues
        // lists, not in roads. The links are made in both directions.
        for (ipoint in intersections) {
            val street = streets[ipoint.streetIndex]
            val avenue = avenues[ipoint.avenueIndex]
            street.intersections.add(ipoint)
            avenue.intersections.add(ipoint)
            ipoint.setStreet(street)
            ipoint.setAvenue(avenue)
        }
    }

    companion object {
        /**
         * These switches are shared by all instances. spawnMen, spawnCars and spawnCreatures are
         * read in doAfterAttach, and spawnAll is read only in debug builds.
         */
        var spawnAll = true
        var spawnCreatures = true
        @JvmField var spawnMen = true
        @JvmField var spawnCars = true
    }
}
