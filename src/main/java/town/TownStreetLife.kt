/*
 * Sets up street life for the town scene: a fixed map of car streets, streets and avenues, door
 * and cafe locations, car and ghost controllers, and debug spawns. Lifecycle order matters.
 * doCreatePreloadTask creates the actors preload task. doStart takes that task's sprite tree and
 * armature factories, builds the map and places locations. doDispose cancels a preload that is
 * still running.
 */
package town

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import app.common.Log2
import app.spine.character.SpineCharacter

import creature.WalkingController

import landscape.parts.TownLandscape


import yo.lib.gl.stage.landscape.LandscapePoint
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.cafe.CafeTable
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.AbstractStreetSpawnController
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.CarsController
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.GhostsController
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

class TownStreetLife(path: String) : StreetLife(path) {
	/**
	 * This is non-null only between doCreatePreloadTask and doStart; doStart throws
	 * IllegalStateException if it is still null.
	 */
	private var actorsPreloadTask: ClassicTownActorsPreloadTask? = null

	init {
		parallaxDistance = 400f
	}

	/**
	 * Handed to initMap in doStart. Later setup reaches streets and avenues by index, so
	 * reordering entries moves the cafe, doors and threat points.
	 */
	private val roadArray: Array<Road> = arrayOf(
			CarStreet(0f, 1200f, 786f, 763f,
					arrayOf(StreetLane(1, 786f, 786f),
							StreetLane(2, 763f, 763f))
			),
			Street(0f, 1200f, 805f),
			Street(260f, 1160f, 940f),
			CarStreet(260f, 1160f, 945f, 945f,
					arrayOf(StreetLane(2, 945f))
			),
			CarStreet(260f, 1160f, 1130f, 1130f,
					arrayOf(StreetLane(1, 1130f))
			),
			Street(260f, 1160f, 1150f),
			Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
			Avenue(510f, 500f, 60f, 50f, 940f, 805f),
			Avenue(570f, 570f, 50f, 40f, 940f, 805f),
			Avenue(847f, 862f, 40f, 58f, 1150f, 805f)
	)

	private val intersectionArray: Array<Intersection> = arrayOf(
			Intersection(0, 0),
			Intersection(1, 0),
			Intersection(2, 0),
			Intersection(3, 0),
			Intersection(4, 0),
			Intersection(5, 0),
			Intersection(0, 1),
			Intersection(1, 1),
			Intersection(2, 1),
			Intersection(3, 1),
			Intersection(4, 1),
			Intersection(0, 2),
			Intersection(1, 2),
			Intersection(2, 2),
			Intersection(3, 2),
			Intersection(4, 2),
			Intersection(0, 3),
			Intersection(1, 3),
			Intersection(2, 3),
			Intersection(3, 3),
			Intersection(4, 3),
			Intersection(5, 3)
	)


	/**
	 * Builds the cafe on streets[1] with two tables and three chairs, all coordinates multiplied
	 * by vectorScale; for example, chair1's x of 335 becomes 670 at scale 2. Throws if the
	 * landscape is null or not a TownLandscape.
	 */
	private fun createCafe(): Cafe {
		val landscape = landscape as TownLandscape?
		val v_scale = vectorScale
		val street = streets[1]
		val cafe = Cafe(this)
		this.cafe = cafe
		cafe.name = "cafe"
		cafe.setRoom(landscape!!.houseLine1.cafe.room())
		val table1 = CafeTable("table1")
		cafe.addTable(table1)
		val y = 825 * v_scale
		var chair = CafeChairLocation("chair1", street!!, 335 * v_scale, y, 337 * v_scale, 1139 * v_scale, 1)
		chair.cafe = cafe
		chair.table = table1
		cafe.addChair(chair)
		val table2 = CafeTable("table2")
		cafe.addTable(table2)
		val y1 = 1140.5f * v_scale
		chair = CafeChairLocation("chair2", street, 360 * v_scale, y, 358 * v_scale, y1, 2)
		chair.cafe = cafe
		// Chairs 2 and 3 are also put into table2's own chairs list, which must be non-null here.
		table2.chairs!!.add(chair)
		chair.table = table2
		cafe.addChair(chair)
		chair = CafeChairLocation("chair3", street, 391 * v_scale, y, 394 * v_scale, y1, 1)
		chair.cafe = cafe
		table2.chairs!!.add(chair)
		chair.table = table2
		cafe.addChair(chair)
		return cafe
	}

	/**
	 * Places points of interest: six doors on the first lane of streets[0], then the cafe, then
	 * one big-threat location each on avenues 0, 1 and 3. Avenue 2 gets none.
	 */
	private fun setupLocations() {
		// the inherited road list, not the private array of this class
		val street = (this as StreetLife).roads[1] as Street
		val avenue = streets[0] as CarStreet
		val lane = avenue.lanes[0]
		val landscape = landscape as TownLandscape?
		val pois = arrayOf(
				StreetDoorLocation(this, landscape!!.houseLine1.pizza.room(), "pizza", street, avenue),
				StreetDoorLocation(this, landscape.houseLine1.house2.room(), "house2", street, avenue),
				StreetDoorLocation(this, landscape.houseLine1.cafe.frontRoom(), "cafe1", street, avenue),
				StreetDoorLocation(this, landscape.houseLine1.cafe2.room(), "cafe2", street, avenue),
				StreetDoorLocation(this, landscape.houseLine1.fineFoods.room(), "fineFoods", street, avenue),
				StreetDoorLocation(this, landscape.houseLine1.shoes.room(), "shoes", street, avenue)
		)
		val list = listOf(*pois)
		lane.pois = list

		createCafe()

		// Every door becomes both a gate and an entrance location; the cast throws if a door is
		// not a GateLocation.
		val length = list.size
		for (i in 0 until length) {
			val loc = list[i] as GateLocation
			addGateLocation(loc)
			addEntranceLocation(loc)
		}
		var av = avenues[0] as Avenue

		val ppos: MutableList<StreetLocation> = ArrayList<StreetLocation>()
		av.pois = ppos
		var loc: StreetLocation = StreetLocation()
		// At a vectorScale of 2, z is 450; each of the three avenues uses the same distance.
		loc.z = view.vectorScale * 225
		loc.bigThreat = true
		(ppos as ArrayList<StreetLocation>).add(loc)

		// This avenue gets its own list with one location.
		av = avenues[1] as Avenue
		val ppos1 = ArrayList<StreetLocation>()
		av.pois = ppos1

		loc = StreetLocation()
		loc.z = view.vectorScale * 225
		loc.bigThreat = true
		ppos1.add(loc)

		av = avenues[3] as Avenue
		val ppos2 = ArrayList<StreetLocation>()
		av.pois = ppos2
		loc = StreetLocation()
		loc.z = view.vectorScale * 225
		loc.bigThreat = true
		(ppos2 as ArrayList<StreetLocation>).add(loc)
	}


	/**
	 * Loads the spine character asynchronously. Only on success is it placed on avenue 0 at its z2
	 * and x1, given direction 2 and a walking script, and added to the container. A failed load
	 * adds nothing, and each call loads a fresh copy.
	 */
	private fun loadSpineBoy() {
		val renderer = renderer
		val task = SpineLoadTask(renderer, "assets://landscape/town/spineboy.zip", "spineboy", arrayOf("spineboy.skel"))
        task.onFinishSignal.add(EventListener<TaskEvent> {
			if (!task.isSuccess) return@EventListener
			val obj = checkNotNull(task.obj)
			val character = SpineCharacter(landscape.requireView(), obj)
			character.worldZ = avenues[0].z2
			character.screenX = avenues[0].x1
			character.direction = 2
			character.name = "spineboy"
			character.runScript(WalkingController(character))
			container.addChild(character)
		})
		task.start()
	}


	/**
	 * Cars on this street life come from TownCarFactory's weighted mix.
	 */
	override fun doCreateCarsController(): CarsController {
		val self = CarsController(this)
		self.factory = TownCarFactory(this)
		return self
	}


	override fun doCreateGhostsController(): GhostsController {
		val self = GhostsController(this)
		// Seven fixed spots in landscape x/z coordinates.
		val points = arrayOf(
				LandscapePoint.Companion.xz(607f, 1103f),
				LandscapePoint.Companion.xz(139f, 1168.65f),
				LandscapePoint.Companion.xz(979.6f, 1160.6f),
				LandscapePoint.Companion.xz(588.5f, 1141.6f),
				LandscapePoint.Companion.xz(606.5f, 1059.55f),
				LandscapePoint.Companion.xz(521.5f, 1111.6f),
				LandscapePoint.Companion.xz(704.55f, 1198.6f)
		)
		self.vectorPoints = points
		return self
	}


	override fun doCreatePreloadTask(): Task {
		actorsPreloadTask = ClassicTownActorsPreloadTask(context)
		// The task is kept so that doStart can read its results and doDispose can cancel it.
		return actorsPreloadTask!!
	}

	override fun doDispose() {
		if (actorsPreloadTask != null) {
			Log2.info("myArmatureFactoryCollectionLoadTask.isRunning()=" + actorsPreloadTask!!.isRunning)
			if (actorsPreloadTask!!.isRunning) {
				actorsPreloadTask!!.cancel()
			}
			actorsPreloadTask = null
		}
		// The sprite tree is assigned only in doStart, so it is disposed only once started;
		// super.doDispose runs last.
		if (isStarted) {
			actorsSpriteTree.dispose()
		}
		super.doDispose()
	}

	/**
	 * Handles debug keys: q loads a spine boy, w spawns carriages and e spawns motorbikes. Returns
	 * true when the value was handled.
	 */
	override fun doSpecialEvent(value: String): Boolean {
		if ("q" == value) {
			spawnSpineBoy()
			return true
		}
		if ("w" == value) {
			spawnCarriages()
			return true
		}
		if ("e" == value) {
			spawnMotorbikes()
			return true
		}
		return false
	}

	override fun doStart() {
		super.doStart()
		// doCreatePreloadTask must have run first; the task reference is dropped once its results
		// are read.
		val task = checkNotNull(actorsPreloadTask)
		actorsSpriteTree = task.getSpriteTree()
		armatureFactoryCollection = task.getArmatureFactoryCollection()
		actorsPreloadTask = null
		initMap(roadArray, intersectionArray)
		// This line and setupLocations index streets and avenues, so they must stay after initMap.
		this.identityVolumeZ = (streets[1] as Street).z2
		setupLocations()
	}

	private fun spawnMotorbikes() {
		// Without a motorbikes controller the event does nothing, whereas spawnCarriages throws
		// IllegalStateException when its controller is missing.
		var c = motorbikesController
		if (c != null) {
			c.spawn(false)
		}
	}

	private fun spawnSpineBoy() {
		loadSpineBoy()
	}

	private fun spawnCarriages() {
		var c: AbstractStreetSpawnController = checkNotNull(carriagesController)
		c.spawn(false)
	}

}
