/*
 * Builds the Americana street landscape and stages its street scenes. doInit creates a
 * LandscapeView with a HorizonAdjuster projector and a SpriteTreeSeasonBook, then adds scenery
 * parts into the book in a fixed order, ending with street life and its decorations. The wind
 * model and sound controller created there are used later by doPlayChange and doDispose, so doInit
 * must run first. prepareShot and playTrack both clear streetLife and refill it with hand-placed
 * vehicles and creatures. prepareShot leaves the vehicles unstarted and then runs its callback,
 * while playTrack starts every vehicle so the traffic moves.
 */
package app.americana

import sky.SkyPart
import airplane.AirplaneSpawner
import app.balloon.BalloonsPart
import app.common.FloatRange
import app.common.Orientation
import app.landscape.buildings.StreetDecorGroup
import app.town.TownBlock
import app.town.americana.AmericanaStreetLife
import newyear.NewyearTreePart
import wind.WindModel
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.bike.Bike
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.FordCrown
import yo.lib.gl.town.car.Mustang
import yo.lib.gl.town.car.Pobeda
import yo.lib.gl.town.car.SchoolBus
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBody
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.motorbike.Harley
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.GroundStrip
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.americana.AmericanaSoundController

class AmericanaLandscape : Landscape() {
    /**
     * Created in doInit and passed to the sound controller; doPlayChange and doDispose read it, so
     * they must not run before doInit.
     */
    private lateinit var windModel: WindModel
    private lateinit var soundController: AmericanaSoundController
    /**
     * lateinit, so reading it before doInit throws; prepareShot and playTrack depend on it.
     */
    lateinit var streetLife: AmericanaStreetLife
    lateinit var houseLine1: StreetDecorGroup
    lateinit var houseLine2: TownBlock
    lateinit var balloonsPart: BalloonsPart

    override fun doInit() {
        // setView is called before any part is created, so every part below can read
        // view.vectorScale.
        val view = LandscapeView(this).also { view ->
            view.vectorScale = 1.0666667f
            view.setScrollOffset(40f, 20f)
            view.setZoomOffset(1f)
            view.setParallaxScale(220f)
            setView(view)

            // Every frustum and depth figure is multiplied by the same factor as view.vectorScale.
            // Projection is switched off, but this adjuster still becomes view.projector, and its
            // zoom is reused below for pseudo-Z values.
            val projection = HorizonAdjuster(view).also {
                it.setFrustum(
                        1051f * 1.0666667f,
                        1097f * 1.0666667f,
                        1200f * 1.0666667f,
                        775f * 1.0666667f)
                it.setDepth(760f * 1.0666667f)
                it.zoom = 4.2322583f
                it.setProjectionEnabled(false)
            }

            view.projector = projection

            // The book is attached at index 0 and added to the view's content part. Most scenery
            // goes into it; ground2 goes into houseLine2 and street items go into streetLife.
            val seasonBook = SpriteTreeSeasonBook("seasonBook").also {
                it.attachTo(this, 0)
            }

            view.contentPart.add(seasonBook)

            // The wind model gets the current play state at creation, so it starts playing or
            // paused in step with the landscape.
            windModel = WindModel().also {
                it.attach(context)
                it.setPlay(isPlay)
            }

            seasonBook.add(MountainsPart())

            val ozerki = OzerkiPart().also {
                it.setParallaxDistance(700f)
            }

            seasonBook.add(ozerki)

            val trees = TreesPart().also {
                it.setParallaxDistance(500f)
            }

            seasonBook.add(trees)

            seasonBook.add(WaterPumpPart())

            seasonBook.add(SkyPart())

            val airplane = AirplaneSpawner().also {
                it.heightRange = FloatRange(500f, 850f)
                it.distanceRange = FloatRange(500f, 2500f)
            }

            seasonBook.add(airplane)

            // baseY is in scaled units: 865 × 1.0666667 ≈ 922.7.
            balloonsPart = BalloonsPart("balloons", "trees").also {
                it.spawnRange = FloatRange(350f, 1200f)
                it.baseY = 865 * view.vectorScale
            }

            seasonBook.add(balloonsPart)


            // PelsaLixPart looks up a child named "secondLine", which is the same string given
            // here.
            houseLine2 = TownBlock("secondLine").also {
                it.setParallaxDistance(275f)
            }

            seasonBook.add(houseLine2)

            val ground2 = GroundStrip("ground2", 250f, 280f).also {
                it.snowInWinter = true
            }

            // ground2 is added to houseLine2 rather than to the book, and it gets no parallax
            // distance of its own here.
            houseLine2.add(ground2)

            val ground1 = GroundStrip("ground1", 150f, 250f).also {
                it.snowInWinter = true
                it.setParallaxDistance(220f)
            }

            seasonBook.add(ground1)

            streetLife = AmericanaStreetLife("streetLife").also {
                it.setParallaxDistance(220f)
            }

            seasonBook.add(streetLife)
            // streetLife must exist before this line. Its second road is cast to Street, and the
            // cast throws if that road is of another type.
            houseLine1 = StreetDecorGroup(streetLife, streetLife.roadArray[1] as Street).also {
                streetLife.add(it)
            }

            val birds = BirdPart(300f, "birds", "secondLine").also {
                // The parallax distance is set to NaN explicitly, and vectorHeight is assigned
                // after the part has been added.
                it.setParallaxDistance(Float.NaN)
                it.birdName = "crow"
            }
            seasonBook.add(birds)
            birds.vectorHeight = 150f

            streetLife.add(NewyearTreePart(244f, "newyearTree", "shadow").also {
                it.vectorX = 578f
                it.vectorY = 1135f
                // The tree and the snowman both get pseudo-Z 244 × 4.2322583 ≈ 1032.7.
                it.setPseudoZ(244f * projection.zoom)
            })

            streetLife.add(SnowmanPart("snowman", "shadow").also {
                // 0.6 × 1.0666667 ≈ 0.64.
                it.scale = 0.6f * view.vectorScale
                it.vectorX = 450f
                it.vectorY = 1130f
                it.setPseudoZ(244f * projection.zoom)
                it.setDistance(244f)
            })

            streetLife.add(PumpkinPatchPart())
            // The part is added only while the context's model is enabled. It looks up streetLife
            // and secondLine, which are both added earlier in this method.
            if (context.pelsaLixModel.isEnabled) {
                seasonBook.add((PelsaLixPart()))
            }

            // The sound controller shares the wind model, gets the play flag, and only then is
            // started.
            soundController = AmericanaSoundController(context, windModel).also {
                it.setPlay(isPlay)
                it.start()
            }
        }
    }

    // Arranges a fixed street scene for a screenshot
    override fun prepareShot(shotId: String, callback: Runnable) {
        // Clearing first removes earlier actors, so only the populated men and the pieces placed
        // below remain. None of these vehicles gets start(), unlike in playTrack.
        streetLife.clear()
        streetLife.menController.populate(15)
        val street = streetLife.streets[0] as CarStreet
        // Lanes 0 and 1 are both used, so street 0 must be a CarStreet with at least two lanes.
        val lanes = checkNotNull(street.lanes)
        // sl is reassigned for each vehicle. Positions are in unscaled units times vectorScale,
        // e.g. 180 × 1.0666667 = 192.
        var sl = StreetLocation().also {
            it.lane = lanes[1]
            it.x = 180 * getLandscapeView().vectorScale
        }

        SchoolBus(streetLife).also {
            it.setStreetLocation(sl)
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 520 * getLandscapeView().vectorScale
        }

        Pobeda(streetLife).also {
            it.color1 = 0x577ba3
            it.setStreetLocation(sl)
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 900 * getLandscapeView().vectorScale
        }

        // This is the only vehicle here that gets the ticker, isPlay = true and its beacon
        // switched on.
        FordCrown(streetLife).also {
            it.police = true
            it.setStreetLocation(sl)
            it.ticker = context.ticker
            it.isPlay = true
            it.setBeaconOn(true)
        }

        sl = StreetLocation().also {
            it.lane = lanes[1]
            it.x = 1090 * getLandscapeView().vectorScale
        }

        Taxi(streetLife).also {
            it.taxi = false
            it.color1 = 0xd1789b
            it.setStreetLocation(sl)
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 825 * getLandscapeView().vectorScale
        }

        Mustang(streetLife).also {
            it.color1 = 0x65a357
            it.setStreetLocation(sl)
        }

        // The cast throws if the factory returns another type. The cat stands at road 1's z2 with
        // x = 800 × 1.0666667 ≈ 853.3.
        val cat = ClassicCreatureFactory.create(streetLife.creatureContext, "cat") as Cat
        with(cat) {
            vectorScale = 0.5f * getLandscapeView().vectorScale
            direction = 1
            val road = streetLife.streets[1]
            catBody.setStyle(CatBody.BLACK)
            catBody.selectArmature("Profile")
            worldX = 800 * getLandscapeView().vectorScale
            worldZ = road.z2 - 0 * getLandscapeView().vectorScale
            streetLife.addActor(this)
        }

        val factory = streetLife.menController.factory
        // The gentleman is placed with selectStreetLocation on road 1, not on a lane, and
        // direction 2 is set on the location.
        val man = factory.createMan("gentleman")
        val manBody = man.manBody
        with(man) {
            profileProjection = true
            randomise()
            val road2: Road = streetLife.roads[1] as Street
            val location = StreetLocation()
            location.road = road2
            location.x = 380 * getLandscapeView().vectorScale
            location.z = road2.z2 - 0 * getLandscapeView().vectorScale
            location.direction = 2
            man.selectStreetLocation(location)
            // The armature jumps to "default", is stopped there, and then advances 800, which
            // leaves a fixed pose.
            manBody.requireCurrentArmature().also {
                it.animation.gotoAndStop("default")
                it.advanceTime(800)
            }
        }

        // The dog copies the man's depth, direction and speed and stands 20 units along his
        // facing. For that reason it has to be set up after the man's location is selected.
        val dog = ClassicCreatureFactory.create(streetLife.creatureContext, "dog") as Dog
        with(dog) {
            with(dogBody) {
                color = 0
            }
            randomise()
            dogBody.selectArmature("Profile")
            vectorScale = 0.35f * getLandscapeView().vectorScale
            worldX = man.worldX + 20 * Orientation.getSign(man.direction)
            worldZ = man.worldZ
            direction = man.direction
            speed = man.speed
            streetLife.addActor(this)
        }

        val harley = Harley(streetLife).also {
            it.randomise()
        }

        // The biker is non-interactive, has no projector, and uses the "Sit" armature stopped on
        // "harley_driver" with four right-side bones hidden. checkNotNull throws if that armature
        // is absent.
        val biker = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        with(biker) {
            setInteractive(false)
            canBeBig = false
            projector = null
            worldZ = harley.worldZ
            role = Gentleman.BIKER
            randomise()
            val armature = checkNotNull(body.selectArmature("Sit"))
            armature.animation.gotoAndStop("harley_driver")
            armature.findBone("ShoulderRight").setVisible(false)
            armature.findBone("ForearmRight").setVisible(false)
            armature.findBone("ThighRight").setVisible(false)
            armature.findBone("LegRight").setVisible(false)
        }
        // The driver is handed to the Harley before the bike gets its lane-1 location at 680 ×
        // 1.0666667 ≈ 725.3.
        harley.selectDriver(biker)
        sl = StreetLocation().also {
            it.lane = lanes[1]
            it.x = 680 * getLandscapeView().vectorScale
        }

        harley.also {
            it.setStreetLocation(sl)
        }

        val bicyclist = ClassicCreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        with(bicyclist) {
            vectorScale = 0.35f * getLandscapeView().vectorScale
            canBeBig = false
            randomise()
            direction = 1
            // The Bike is built from the "BikeSymbol" container in the actors sprite tree, with
            // the bicyclist as its rider.
            val bikeSymbol = streetLife.actorsSpriteTree.requireDob("BikeSymbol") as DisplayContainer
            Bike(streetLife.actorsSpriteTree, streetLife.view, this, bikeSymbol).also {
                it.build()
            }
        }

        // This location is not passed to the bicyclist; only its x and z are copied into worldX
        // and worldZ after the actor is added. Road 4 must exist and be a Street.
        val location = StreetLocation().also {
            val road2: Road = streetLife.roads[4] as Street
            it.road = road2
            it.x = 590 * getLandscapeView().vectorScale
            it.z = road2.z2 - 0 * getLandscapeView().vectorScale
        }
        streetLife.addActor(bicyclist)

        with(bicyclist) {
            worldZ = location.z
            worldX = location.x
        }

        // Two men are seated on the cafe's chair pair, and the cafe must exist. callback runs
        // last, once everything is placed.
        var cafe = checkNotNull(streetLife.cafe)
        val chairPair = cafe.getChairPair()
        streetLife.menController.spawnManInChair(chairPair[0])
        streetLife.menController.spawnManInChair(chairPair[1])
        callback.run()
    }

    // Fills the street with moving traffic and passers-by
    override fun playTrack(trackId: String) {
        // The setup mirrors prepareShot but uses populate(10) and cleans the particle manager, and
        // every vehicle below is started.
        streetLife.clear()
        streetLife.menController.populate(10)
        checkNotNull(streetLife.particleManager).clean()
        val street = streetLife.streets[0] as CarStreet
        val lanes = checkNotNull(street.lanes)
        var sl = StreetLocation().also {
            it.lane = lanes[1]
            // The bus starts at x = -100 × 1.0666667 ≈ -106.7, left of zero.
            it.x = -100 * getLandscapeView().vectorScale
        }

        SchoolBus(streetLife).also {
            it.setStreetLocation(sl)
            it.start()
        }

        sl = StreetLocation().also {
            it.lane = lanes[1]
            it.x = 890 * getLandscapeView().vectorScale
        }

        Taxi(streetLife).also {
            it.taxi = false
            it.color1 = 0xd1789b
            it.setStreetLocation(sl)
            it.start()
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 750 * getLandscapeView().vectorScale
        }

        Pobeda(streetLife).also {
            it.color1 = 0x577ba3
            it.setStreetLocation(sl)
            it.start()
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 1490 * getLandscapeView().vectorScale
        }

        FordCrown(streetLife).also {
            it.police = true
            it.setBeaconOn(true)
            it.setStreetLocation(sl)
            it.ticker = context.ticker
            // preferredVx = 200 × 1.0666667 / 1000 ≈ 0.213. Both Mustangs use the same value.
            it.preferredVx = 200 * getLandscapeView().vectorScale / 1000
            it.start()
        }

        sl = StreetLocation().also {
            it.lane = lanes[0]
            it.x = 800 * getLandscapeView().vectorScale
        }

        Mustang(streetLife).also {
            it.color1 = 0x65a357
            it.preferredVx = 200 * getLandscapeView().vectorScale / 1000
            it.setStreetLocation(sl)
            it.start()
        }

        sl = StreetLocation().also {
            it.lane = lanes[1]
            it.x = 100 * getLandscapeView().vectorScale
        }

        Mustang(streetLife).also {
            it.color1 = 0x786852
            it.preferredVx = 200 * getLandscapeView().vectorScale / 1000
            it.setStreetLocation(sl)
            it.start()
        }

        // The Harley comes from the motorbikes controller, not a constructor, and its preferred
        // speed is 350 × 1.0666667 / 1000 ≈ 0.373.
        var harley = checkNotNull(streetLife.motorbikesController).randomise(MotorbikesController.HARLEY)
        val location = StreetLocation()
        location.lane = lanes[1]
        location.x = 80 * getLandscapeView().vectorScale
        harley.preferredVx = 350 * getLandscapeView().vectorScale / 1000
        harley.setStreetLocation(location)
        harley.start()

        val menController: MenController = streetLife.menController
        // Bikes, dog walkers and cats are each spawned twice, with false passed to spawn.
        val sliva = checkNotNull(streetLife.bikesController)
        sliva.spawn(false)
        sliva.spawn(false)
        checkNotNull(streetLife.dogWalkersController).spawn(false)
        streetLife.dogWalkersController?.spawn(false)
        val catController = checkNotNull(streetLife.catController)
        catController.spawn(false)
        catController.spawn(false)

        // The cafe scene is the same as in prepareShot: two seated men, and the cafe must exist.
        val cafe = checkNotNull(streetLife.cafe)
        val chairPair = cafe.getChairPair()
        menController.spawnManInChair(chairPair[0])
        menController.spawnManInChair(chairPair[1])
    }

    /**
     * Every play change reaches both the wind model and the sound controller.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    /**
     * Wind and sound are disposed before the base class disposes the landscape.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }
    companion object {}
}
