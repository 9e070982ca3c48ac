/*
 * Builds and drives a town scene. doInit sets up the view, the projection and a season book
 * container holding ground, buildings, street life, lanterns, birds, airplanes, balloons and
 * holiday parts, and it assigns every lateinit field the later hooks read. setTrack fills the
 * street life with moving actors. prepareShot instead poses a fixed cast at set positions without
 * starting the vehicles. Shot "6" waits for the stage's decoration container to load and places
 * two house-line decorations once. A single DelayTimer field is shared by the winter track, the
 * Moroz exit listener and doDispose.
 */
package landscape.parts

import app.americana.OzerkiPart
import airplane.AirplaneSpawner
import app.balloon.BalloonsPart
import app.common.FloatRange
import app.common.Orientation
import app.gl.Projection2
import app.sound.DelayTimer
import app.town.houses.FirstLineLandscape
import app.town.seasonal.SeasonalDecorController
import app.state.Devices
import newyear.NewyearTreePart
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import app.town2.SecondLineLandscape
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.AbstractStreetSpawnController
import town.TownStreetLife
import wind.WindModel
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBody
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.StreetVehicle
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.GroundStrip
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.town.TownSoundController

/**
 * Every lateinit field below is assigned in doInit, so any override reached before doInit would
 * throw UninitializedPropertyAccessException on first access.
 */
class TownLandscape: Landscape() {
    lateinit var balloonsPart: BalloonsPart
    lateinit var houseLine1: FirstLineLandscape
    lateinit var houseLine2: SecondLineLandscape
    lateinit var streetLife:StreetLife
    lateinit var windModel: WindModel
    private lateinit var soundController: TownSoundController
    /**
     * Becomes true once addDecorations has placed both house lines, which keeps repeated shot "6"
     * requests from adding them twice; only doStop resets it.
     */
    private var decorated = false
    /**
     * Holds the winter gift timer while it is pending and is null otherwise. It is cleared by the
     * timer's own listener, by the Moroz exit listener or by doDispose, whichever runs first.
     */
    private var timer: DelayTimer? = null

    /**
     * If the decoration container is already loaded, decorations are added and the runnable runs
     * synchronously before returning. Otherwise a listener on the load task's finish signal does
     * both later, so callers must not assume the runnable has run when this returns.
     */
    private fun runWhenReady(runnable: Runnable) {
        val container = context.renderer.stage.decorations
        if (container.isLoaded()) {
            this.addDecorations()
            runnable.run()
            return
        }
        val task = container.getLoadTask()
        task.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // The listener removes itself before doing any work, so a second finish signal
                // cannot run the callback again.
                task.onFinishSignal.removeListener(this)
                this@TownLandscape.addDecorations()
                runnable.run()
            }
        })
    }

    /**
     * Creates decorations 5 and 2 and positions each relative to the stage centre. With x =
     * stageWidth/2 + offset*vs - contentWidth/2, the content's centre lands offset*vs from the
     * stage centre. For example, a stage 1000 wide, vs 1 and content 400 wide give x = 500 - 180 -
     * 200 = 120, which puts the centre at 320.
     */
    private fun addDecorations() {
        if (decorated) return
        val stage = context.renderer.stage
        val container = stage.decorations
        val houseLine1Actor = container.createDecoration(5)
        container.addChild(houseLine1Actor)
        val vs = view.vectorScale
        houseLine1Actor.setX(stage.getWidth() * 1f / 2 + 1 * (-180f) * vs - houseLine1Actor.getContent().getWidth() / 2)
        // phones and tablets get the decorations raised higher
        var lineY = 1 * (-40f) * vs
        // Phone is tested before tablet, so a device reporting both gets the phone shift. For
        // example, on a phone with vs 1, lineY = -40 - 250 = -290.
        if (Devices.isPhone()) {
            lineY -= 1 * 250f * vs
        } else if (Devices.isTablet()) {
            lineY -= 1 * 180f * vs
        }
        houseLine1Actor.setY(lineY)
        val houseLine2Actor = container.createDecoration(2)
        container.addChild(houseLine2Actor)
        houseLine2Actor.setX(stage.getWidth() * 1f / 2 + 1 * (-120f) * vs - houseLine2Actor.getContent().getWidth() / 2)
        // The second line starts at +40*vs instead of -40*vs and receives the same device shift,
        // so the 80*vs gap between the two lines holds on every device.
        lineY = 1 * 40f * vs
        if (Devices.isPhone()) {
            lineY -= 1 * 250f * vs
        } else if (Devices.isTablet()) {
            lineY -= 1 * 180f * vs
        }
        houseLine2Actor.setY(lineY)

        // The flag is set only after both actors are added and placed.
        decorated = true
    }

    private fun removeDecorations() {
        val stage = context.renderer.stage
        val container = stage.decorations
        // This clears every child of the decorations container, not just the two house lines added
        // by addDecorations.
        container.removeChildren()
    }

    /**
     * Clears street life and refills it with 10 men. It then starts a bug, a taxi and a lorry on
     * street 0 and a double-decker bus on street 4, and spawns two each of bikes, dog walkers and
     * cats plus two cafe sitters. Streets 0 and 4 must be CarStreet instances or the casts throw
     * ClassCastException. A missing controller or cafe makes checkNotNull throw
     * IllegalStateException.
     */
    private fun spawnSpringActors() {
        this.streetLife.clear()
        val menController = this.streetLife.menController
        menController.populate(10)

        var street = this.streetLife.streets.get(0) as CarStreet
        val vs = view.vectorScale
        //bug
        var sl = StreetLocation()
        sl.lane = street.lanes[1]
        sl.x = vs * 490
        var car: StreetVehicle = WvBug(streetLife)
        car.color1 = 0x7ACADE
        car.setStreetLocation(sl)
        car.start()

        //taxi
        sl = StreetLocation()
        sl.lane = street.lanes[0]
        sl.x = vs * 740
        car = Taxi(streetLife)
        car.taxi = true
        car.setStreetLocation(sl)
        car.start()

        //lorry
        sl.x = vs * 220
        sl.lane = street.lanes[0]
        car = Lorry(streetLife)
        car.setDecorationAndStyle(Lorry.BREAD, null)
        car.randomiseStyle()
        car.setStreetLocation(sl)
        car.start()

        //bus
        street = this.streetLife.streets.get(4) as CarStreet
        sl = StreetLocation()
        sl.lane = street.lanes[0]
        // Unlike the other positions in this method, the bus x is not multiplied by vs, so it
        // stays 800 at any vector scale.
        sl.x = 800f
        var bus = Bus(streetLife)
        bus.setDoubleDecker(true)
        bus.setStreetLocation(sl)
        bus.start()

        val manController = streetLife.menController

        // populate bikes
        var ctrl: AbstractStreetSpawnController = checkNotNull(streetLife.bikesController)
        ctrl.spawn(false)
        ctrl.spawn(false)
// populate dogs
        ctrl = checkNotNull(streetLife.dogWalkersController)
        ctrl.spawn(false)
        ctrl.spawn(false)
// populate cats

        ctrl = checkNotNull(this.streetLife.catController)
        ctrl.spawn(false)
        ctrl.spawn(false)
        // populate cafe visitors
        val cafe = checkNotNull(this.streetLife.cafe)
        // The pair must hold at least two locations, because indices 0 and 1 are read.
        val chairLocations = cafe.getChairPair()
        manController.spawnManInChair(chairLocations.get(0))
        manController.spawnManInChair(chairLocations.get(1))
    }

    /**
     * Follows the same clear-and-populate pattern as the spring track but also cleans the particle
     * manager. Moroz walks the first man street and launches gifts after the timer fires. A taxi,
     * a lorry and a bus start on street 0, followed by two cats and two cafe sitters.
     */
    private fun spawnWinterActors() {
        this.streetLife.clear()
        val menController = this.streetLife.menController
        menController.populate(10)

        val particles = checkNotNull(this.streetLife.particleManager)
        particles.clean()

        // moroz
        val morozClausController = checkNotNull(streetLife.menController.getMorozClausController())
        var sl = StreetLocation()
        // manStreetIndices holds indices into streets, and its first entry selects the road Moroz
        // walks.
        val street = this.streetLife.streets.get(this.streetLife.manStreetIndices.get(0)) as Street
        sl.road = street
        val vs = view.vectorScale
        sl.x = vs * 430
        sl.z = street.z2 - 0 * vs
        sl.direction = 2
        val morozClausMan = morozClausController.createMan(0)
        val speed = 0.07714286f
        // Preferred and current speed get the same scaled value, so Moroz moves at that pace from
        // the start instead of changing speed.
        morozClausMan.setPreferredSpeed(morozClausMan.vectorScale * speed)
        morozClausMan.setSpeed(morozClausMan.vectorScale * speed)
        morozClausMan.selectStreetLocation(sl)
        morozClausMan.runScript(StreetWalkScript(morozClausMan, street))
        // The timer fires once. Its listener launches the gifts, detaches itself and nulls the
        // field, so doDispose will not dispose it a second time.
        val timer = DelayTimer(2500)
        timer.start()
        timer.onComplete.addListener(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                morozClausMan.launchGifts()
                timer.onComplete.removeListener(this)
                this@TownLandscape.timer = null
            }
        })
        this.timer = timer
        // If Moroz exits while the timer is still pending, the timer is disposed and the field
        // cleared, and the listener detaches so it runs at most once.
        morozClausMan.onExit.addListener(object : EventListener<ActorEvent> {
            override fun onEvent(e: ActorEvent?) {
                morozClausMan.onExit.removeListener(this)
                val timer = this@TownLandscape.timer
                if (timer != null) {
                    timer.dispose()
                    this@TownLandscape.timer = null
                }
            }
        })
        // taxi
        val carStreet = this.streetLife.streets.get(0) as CarStreet
        sl = StreetLocation()
        val lanes = checkNotNull(carStreet.lanes)
        sl.lane = lanes[0]
        sl.x = vs * 1540
        val car = Taxi(streetLife)
        car.setStreetLocation(sl)
        car.start()
        // lorry
        sl.x = vs * 0
        sl.lane = lanes[1]
        var lorry = Lorry(streetLife)
        lorry.setDecorationAndStyle(Lorry.BREAD, null)
        lorry.randomiseStyle()
        lorry.setStreetLocation(sl)
        lorry.start()
        // The bus gets a fresh location object on lane 0 at 430*vs.
        sl = StreetLocation()
        sl.lane = lanes[0]
        sl.x = vs * 430
        val bus = Bus(streetLife)
        bus.setStreetLocation(sl)
        bus.start()

        // populate cats
        val catController = checkNotNull(streetLife.catController)
        catController.spawn(false)
        catController.spawn(false)
        // populate cafe visitors
        val manController = this.streetLife.menController
        val cafe = checkNotNull(this.streetLife.cafe)
        val chairLocations = cafe.getChairPair()
        manController.spawnManInChair(chairLocations.get(0))
        manController.spawnManInChair(chairLocations.get(1))
    }

    /**
     * Builds a still frame. Vehicles get locations but start is never called, and posed people
     * have their animation stopped at a fixed time so the shot repeats exactly. The frame is
     * winter when seasonal decor is forced visible or the id is "12". The callback runs
     * synchronously except for shot "6".
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        this.streetLife.clear()
        val menController = this.streetLife.menController
        menController.populate(10)
        val isWinter = SeasonalDecorController.isForceVisible || shotId == "12"
        if (isWinter) {
            val morozClausController = checkNotNull(streetLife.menController.getMorozClausController())
            val morozNorm = morozClausController.createMan(0)
            val street = this.streetLife.streets.get(this.streetLife.manStreetIndices.get(0)) as Street
            val sl = StreetLocation()
            sl.road = street
            // Shot "0" places Moroz at 515*vs and every other winter shot at 525*vs.
            sl.x = (if (shotId == "0") 515 else 525) * view.vectorScale
            sl.z = street.z2
            morozNorm.selectStreetLocation(sl)
            val animation = morozNorm.getBody().requireCurrentArmature().getAnimation()
            // gotoAndStop followed by advanceTime freezes the pose at a fixed offset: 400 for shot
            // "0" and 800 otherwise.
            animation.gotoAndStop("default")
            animation.advanceTime((if (shotId == "0") 400 else 800).toLong())
        }
        val street = this.streetLife.streets.get(0) as CarStreet
        val vs = view.vectorScale
        val lanes = checkNotNull(street.lanes)
        // Winter frames leave out the bug, the bus, the gentleman and the dog, keeping only the
        // taxi, lorry, cat and cafe sitters besides Moroz.
        if (!isWinter) {
            //bug
            var sl = StreetLocation()
            sl.lane = lanes[1]
            sl.x = vs * 490
            val car: StreetVehicle = WvBug(streetLife)
            car.color1 = 0x7ACADE
            car.setStreetLocation(sl)
        }

        //taxi
        var sl = StreetLocation()
        sl.lane = lanes[0]
        sl.x = vs * 740
        val car = Taxi(streetLife)
        car.taxi = true
        car.setStreetLocation(sl)

        //lorry
        sl.x = vs * 220
        sl.lane = lanes[0]
        var lorry = Lorry(streetLife)
        lorry.setDecorationAndStyle(Lorry.BREAD, null)
        lorry.randomiseStyle()
        lorry.setStreetLocation(sl)

        sl = StreetLocation()
        sl.lane = lanes[0]
        if (!isWinter) {
            val busLocation = StreetLocation()
            busLocation.setLane(lanes[0])
            busLocation.x = vs * 430
            val bus = Bus(streetLife)
            bus.setStreetLocation(busLocation)
        }

        // gray cat in profile
        val cat = ClassicCreatureFactory.create(this.streetLife.creatureContext, "cat") as Cat
        cat.vectorScale = 0.5f * vs
        cat.direction = 1
        val catRoad = this.streetLife.streets.get(1) as Street
        val catBody = cat.getCatBody()
        catBody.setStyle(CatBody.GRAY)
        catBody.selectArmature("Profile")
        cat.worldX = vs * 350
        cat.worldZ = catRoad.z2 - vs * 10
        this.streetLife.addActor(cat as StreetCreature)

        val menController2 = this.streetLife.menController

        if (!isWinter) {
            val gentleman = menController2.getFactory().createMan("gentleman")
            val gentlemanBody = gentleman.getManBody()
            gentleman.profileProjection = true
            gentleman.randomise()
            sl = StreetLocation()
            // The gentleman's road comes from the roads list, unlike the other actors here, which
            // read streets.
            val manRoad = this.streetLife.roads.get(2) as Street
            sl.road = manRoad
            sl.x = vs * 530
            sl.z = manRoad.z2 - vs * 0
            sl.direction = 2
            gentleman.selectStreetLocation(sl)
            val animation = gentlemanBody.requireCurrentArmature().getAnimation()
            animation.gotoAndStop("default")
            animation.advanceTime( 800)
            val dog = ClassicCreatureFactory.create(this.streetLife.creatureContext, "dog") as Dog
            val dogBody = dog.getDogBody()
            dogBody.color = 0
            dog.randomise()
            dogBody.selectArmature("Profile")
            dog.vectorScale = 0.35f * vs
            // The dog is offset 20*vs along the sign of the gentleman's direction. For example,
            // with vs 1 and a positive sign, a gentleman at worldX 530 gets a dog at 550.
            dog.worldX = gentleman.worldX + 20 * vs * Orientation.getSign(gentleman.direction)
            dog.worldZ = gentleman.worldZ
            dog.direction = gentleman.direction
            // Depth, direction and speed are copied from the gentleman so the pair stays together.
            dog.setSpeed(gentleman.getSpeed())
            this.streetLife.addActor(dog as StreetCreature)
        }

        // populate cafe visitors
        val manController = this.streetLife.menController
        val cafe = checkNotNull(this.streetLife.cafe)
        val chairLocations = cafe.getChairPair()
        manController.spawnManInChair(chairLocations.get(0))
        manController.spawnManInChair(chairLocations.get(1))

        // Only shot "6" needs the house-line decorations, so only it defers the callback until
        // they are placed.
        if (shotId == "6") {
            runWhenReady(callback)
        } else {
            // Every other shot runs the callback at once.
            callback.run()
        }
    }

    /**
     * Only "winter" and "spring" change anything; any other track id leaves the current street
     * life as it is.
     */
    override fun setTrack(trackId: String) {
        if (trackId == "winter") {
            spawnWinterActors()
        } else if (trackId == "spring") {
            spawnSpringActors()
        }
    }

    /**
     * Disposes the wind model, the sound controller and any pending gift timer before the base
     * class disposes the rest.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        timer?.dispose()
        timer = null
        super.doDispose()
    }

    /**
     * Order matters here. The view is set before parts are attached, and windModel is created
     * before Lanterns and TownSoundController, which both take it. houseLine1 must exist before
     * HouseLightPart reads its cafe.
     */
    override fun doInit() {
        val lv = LandscapeView(this)
        lv.setVectorScale(1.0666667f)
        lv.setPanBounds(40f, 10f)
        lv.setZoomOffset(1f)
        lv.setParallaxScale(400f)
        this.setView(lv)
        val projection = Projection2()
        // Every frustum value and the depth below use the same 1.0666667 factor passed to
        // setVectorScale above.
        projection.setFrustum(1 * 1061 * 1.0666667f, 1 * 1150 * 1.0666667f, 1 * 1179 * 1.0666667f, 1 * 775 * 1.0666667f)
        projection.zoom = 4.2322583f
        projection.setDepth(1 * 760 * 1.0666667f)
        projection.setProjectionEnabled(false)
        lv.setProjector(projection)

        val container = SpriteTreeSeasonBook("seasonBook")
        container.attachTo(this, 0)
        lv.contentPart.add(container)

        windModel = WindModel()
        windModel.setContext(context)
        // Starts in step with the current play state; doPlayChange keeps it in sync afterwards.
        windModel.isPlay = isPlay

        // fist line
        val ground = GroundStrip("ground", 100f, 500f)
        ground.setDistance(5000f)
        ground.tiled = true
        ground.setParallaxDistance(400f)
        container.add(ground)
        container.add(OzerkiPart("ozerki"))
        container.add(LightsPart("tv_tower"))
        container.add(LightsPart("cell_tower"))

        // second line
        this.houseLine2 = SecondLineLandscape()
        this.houseLine2.setParallaxDistance(550f)
        container.add(this.houseLine2)

        this.streetLife = TownStreetLife("streetLife")
        this.streetLife.setParallaxDistance(400f)
        container.add(this.streetLife)

        this.houseLine1 = FirstLineLandscape()
        // houseLine1 goes into streetLife rather than the season book container and is created
        // before its cafe is handed to HouseLightPart.
        this.streetLife.add(this.houseLine1)
        this.streetLife.add(SceneContext())
        this.streetLife.add(HouseLightPart("cafe", this.houseLine1.cafe))
        this.streetLife.add(SweeperPart("monument"))
        this.streetLife.add(PosterPart("booth"))

        val lanterns = Lanterns(4, 225f, this.windModel)
        val eggModel = this.context.pelsaLixModel
        // The lantern at index 1 requires the Lanterns instance to hold at least two lanterns, and
        // four are requested.
        lanterns.getLanternAtIndex(1).egg = eggModel.getEgg(7)
        this.streetLife.add(lanterns)

        val birds = BirdPart(300f, "birds", "secondLine")
        birds.setParallaxDistance(Float.NaN)
        birds.species = "crow"
        container.add(birds)
        birds.setVectorHeight(150f)

        val airplaneSpawner = AirplaneSpawner()
        airplaneSpawner.heightRange = FloatRange(500f, 850f)
        airplaneSpawner.distanceRange = FloatRange(500f, 2500f)
        container.add(airplaneSpawner)

        val garlandPart = GarlandPart()

        this.streetLife.add(garlandPart)

        val newYearTree = NewyearTreePart(269f, "newyearTree", "first_line_house_7")
        newYearTree.vectorX = 578f
        newYearTree.vectorY = 1085f
        this.streetLife.add(newYearTree)

        val snowman = SnowmanPart("snowman", "booth")
        snowman.vectorX = 605f
        snowman.vectorY = 1160f
        snowman.setDistance(1 * 206f)
        // The snowman's scale follows the view's vector scale, at 0.6 of it.
        snowman.scale = lv.getVectorScale() * 0.6f
        this.streetLife.add(snowman)

        this.balloonsPart = BalloonsPart("balloons", "secondLine")
        this.balloonsPart.heightRange = FloatRange(350f, 1200f)
        this.balloonsPart.setMaxWidth(1 * 922 * lv.getVectorScale())
        container.add(this.balloonsPart)
        this.streetLife.add(HolidayPart())

        // EggPart is added only when pelsaLixModel reports it is enabled at init time; a later
        // change does not add or remove it.
        if (this.context.pelsaLixModel.isEnabled()) {
            container.add(EggPart())
        }

        // The sound controller is created last, and its play state is set before start.
        this.soundController = TownSoundController(this.context, this.windModel)
        this.soundController.setPlay(isPlay)
        this.soundController.start()
    }

    /**
     * Forwards the play state to both the wind model and the sound controller, which were set up
     * in doInit.
     */
    override fun doPlayChange(play: Boolean) {
        this.windModel.isPlay = play
        this.soundController.setPlay(play)
    }

    override fun doStop() {
        // decorated is reset here, so addDecorations places the lines again after a stop.
        if (decorated) {
            removeDecorations()
            decorated = false
        }
        // The base stop runs only after the decorations are removed.
        super.doStop()
    }
}
