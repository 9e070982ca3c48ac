/*
 * Assembles the valley scene: a parallax view, a season book holding the layers, a shared wind
 * model and a sound controller. doInit adds each layer to the season book with its own parallax
 * distance, and most ground layers set snowInWinter. windModel is publicly readable but privately
 * set, because FirTrees reaches it by casting its landscape to this class. Play changes are
 * forwarded to the wind model and the sound controller, and doDispose releases both before the
 * base dispose.
 */
package app.landscape.buildings2

import airplane.AirplaneSpawner
import app.balloon.BalloonsPart
import yo.lib.mp.gl.landscape.parts.CloudsPart
import wind.WindModel
import app.common.FloatRange
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.sound.ValleySoundController

class ValleyLandscape : Landscape() {
    /**
     * Assigned in doInit before any part is added, so FirTrees can read it through its landscape
     * cast.
     */
    lateinit var windModel: WindModel
        private set
    private lateinit var soundController: ValleySoundController

    override fun doInit() {
        val landscape = this

        val view = LandscapeView(landscape)
        view.setParallaxScale(1200f)
        setView(view)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBook.attachTo(landscape, 0)
        view.contentPart.add(seasonBook)

        windModel = WindModel()
        // Attached to the context and given the current play state right away; later changes
        // arrive only through doPlayChange.
        windModel.attach(context)
        windModel.setPlay(isPlay)

        // ground is reused for each SnowGroundPart that needs snowInWinter, and part is reused for
        // layers typed only as LandscapePart; every assignment builds a new layer.
        var ground = SnowGroundPart("front", 50f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1000f)
        seasonBook.add(ground)

        // FirTrees subscribes to windModel on attach, which is why the model is created above.
        var part: LandscapePart = FirTrees()
        part.setParallaxDistance(1000f)
        seasonBook.add(part)

        ground = SnowGroundPart("stump", 50f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1000f)
        seasonBook.add(ground)

        ground = SnowGroundPart("hillLeft", 500f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        // Unlike the ground layers, the haystacks, fence, barn and windmill leave snowInWinter
        // unset.
        part = SnowGroundPart("haystack1", 400f)
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        part = SnowGroundPart("haystack2", 400f)
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        part = SnowGroundPart("fence", 350f)
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        // Kept as its own val, but it is configured the same way as the other layers.
        val sheepPart = SheepPart()
        seasonBook.add(sheepPart)
        sheepPart.setParallaxDistance(1500f)

        part = SnowGroundPart("barn", 450f)
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        part = HouseWheelPart("windMill", 450f)
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        ground = SnowGroundPart("bridge", 1500f)
        ground.snowInWinter = true
        seasonBook.add(ground)
        ground.setParallaxDistance(1200f)

        ground = SnowGroundPart("bridgeShadow", 1500f)
        ground.snowInWinter = true
        seasonBook.add(ground)
        ground.setParallaxDistance(1200f)

        part = RiverPart()
        seasonBook.add(part)
        part.setParallaxDistance(1200f)

        ground = SnowGroundPart("riverBushRight", 400f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        ground = SnowGroundPart("riverBushLeft", 1000f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        val birds = BirdPart(500f, "birds", "hillLeft")
        seasonBook.add(birds)
        ground.setParallaxDistance(1500f)
        birds.vectorHeight = 500f

        ground = SnowGroundPart("villageHill", 1500f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1500f)
        seasonBook.add(ground)

        part = BuildingsWindowPart("village")
        part.setParallaxDistance(1500f)
        seasonBook.add(part)

        ground = SnowGroundPart("woodland", 2000f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1500f)
        seasonBook.add(ground)

        ground = SnowGroundPart("hillRight", 1000f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        ground = SnowGroundPart("hillRightFrontForest", 1000f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        ground = SnowGroundPart("hillRightBackForest", 1800f)
        ground.snowInWinter = true
        ground.setParallaxDistance(1200f)
        seasonBook.add(ground)

        part = FirRow()
        part.setParallaxDistance(1200f)
        seasonBook.add(part)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 250f
        snowman.vectorY = 950f
        snowman.setParallaxDistance(1000f)
        seasonBook.add(snowman)

        val spawner = AirplaneSpawner()
        spawner.scaleDistance = 1000f
        spawner.identityScale = 0.1f

        spawner.heightRange = FloatRange(400f, 820f)
        spawner.distanceRange = FloatRange(350f, 1100f)

        seasonBook.add(spawner)

        val balloons = BalloonsPart("balloons", "hillRight")
        // BalloonXProvider supplies each balloon's x, while baseY fixes y at 890 in view units,
        // for example 1780 at vectorScale 2.
        balloons.spawnAnchor = BalloonXProvider(balloons, view)
        balloons.baseY = 890 * view.vectorScale
        balloons.setParallaxDistance(1500f)
        seasonBook.add(balloons)

        part = MountainRow()
        seasonBook.add(part)
        part.setParallaxDistance(2000f)

        val clouds = CloudsPart(50f)
        clouds.setParallaxDistance(1000f)
        clouds.altitude=240f
        // Unlike balloons.baseY, this value is not multiplied by vectorScale.
        clouds.baseY = 954f
        clouds.speed = 0.1f
        clouds.scale = 1f
        seasonBook.add(clouds)

        // PelsaLixPart looks up "windMill" in its container, so it depends on the windmill part
        // being present.
        if (landscape.context.pelsaLix.isEnabled) {
            seasonBook.add(PelsaLixPart())
        }

        // Gets the same windModel instance the parts read, and starts at the landscape's current
        // play state.
        soundController = ValleySoundController(landscape.context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    override fun doPlayChange(play: Boolean) {
        // Forwards play state to the two objects doInit created outside the season book.
        windModel.setPlay(play)
        soundController.setPlay(play)
    }

    override fun doDispose() {
        // Both are released before super.doDispose runs.
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }
}
