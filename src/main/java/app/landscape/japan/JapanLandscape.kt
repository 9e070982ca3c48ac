/*
 * Assembles the scene in doInit. It creates a LandscapeView with a contour hit tester, then a
 * SpriteTreeSeasonBook that receives every scene part. Next come a WindModel and a
 * PondSoundManager that shares that WindModel. Most parts are SnowGroundPart layers named after
 * display objects, at parallax distance 400 or 600. The rest are birds, airplanes, balloons, a
 * snowman, bridge horses, a tree group and an optional egg. doPlayChange forwards play state to
 * wind and sound, and doDispose releases both.
 */
package app.landscape.japan

import wind.WindModel
import rs.lib.mp.pixi.PointF2
import app.common.FloatRange
import yo.lib.mp.gl.landscape.core.ContourHitTester
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import app.balloon.BalloonsPart
import airplane.AirplaneSpawner
import actor.CropParams
import actor.WalkingHorsesPart

class JapanLandscape : Landscape() {
    lateinit var pine: Pine
    /**
     * Created and attached in doInit and read-only from outside. It must exist before doDispose or
     * doPlayChange run, since lateinit access throws otherwise.
     */
    lateinit var windModel: WindModel
        private set
    private lateinit var soundController: PondSoundManager

    /**
     * Adds horses walking on bridge_mc with a single enabled, unlocked crop area that has panY 825
     * and durationMs 500. The horses are placed at distance and parallax distance 600, with scale
     * 1.2.
     */
    private fun addHorseBridge(landscapePart: LandscapePart) {
        val horseActor = WalkingHorsesPart("horse_mc", "bridge_mc")
        val cropParams = ArrayList<CropParams>().apply {
            val crop = CropParams().apply {
                enabled = true
                locked = false
                panX = 0f
                panY = 825f
                this.durationMs = 500f
            }
            add(crop)
        }
        horseActor.areas = cropParams
        horseActor.distance = 600f
        horseActor.parallaxDistance = 600f
        horseActor.scale = 1.2f
        landscapePart.add(horseActor)
    }

    /**
     * Releases the wind model and the sound manager before the base disposal. Both lateinit fields
     * must have been set by doInit.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.release()
        super.doDispose()
    }

    override fun doInit() {
        val landscapeView = LandscapeView(this)
        landscapeView.setParallaxScale(200f)
        setView(landscapeView)
        // Ground contour of nine points spanning x 0 to 960, with y staying between 680 and 760,
        // handed to the view as its hit tester.
        val hitTester = ContourHitTester(
            arrayOf(
                PointF2(0f, 745f),
                PointF2(105f, 745f),
                PointF2(230f, 680f),
                PointF2(320f, 680f),
                PointF2(480f, 760f),
                PointF2(630f, 730f),
                PointF2(710f, 740f),
                PointF2(770f, 690f),
                PointF2(960f, 726f)
            )
        )
        landscapeView.setHitTester(hitTester)
        val seasonBooks = SpriteTreeSeasonBook("seasonBook")
        seasonBooks.attachTo(this, 0)
        landscapeView.contentPart.add(seasonBooks)
        // The wind model is attached to the context and set to the current play state before any
        // part is added. It is later passed to the sound manager.
        val windModel = WindModel()
        windModel.attach(context)
        windModel.setPlay(isPlay)
        this.windModel = windModel
        // One local is reused for each part that needs at most a parallax distance. The add calls
        // below run in the order parts enter the season book.
        var landscapePart: LandscapePart = ForegroundStones()
        seasonBooks.add(landscapePart)
        landscapePart = LandscapeRocks()
        seasonBooks.add(landscapePart)
        landscapePart = LandscapeBushes()
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        pine = Pine()
        pine.parallaxDistance = 400f
        seasonBooks.add(pine)
        // The four far layers use snowInWinter = true at parallax distance 600. The later
        // 400-distance layers leave snowInWinter unset.
        var snowGroundPart = SnowGroundPart("farForest_mc", 800f)
        snowGroundPart.parallaxDistance = 600f
        snowGroundPart.snowInWinter = true
        seasonBooks.add(snowGroundPart)
        snowGroundPart = SnowGroundPart("farField_mc", 800f)
        snowGroundPart.parallaxDistance = 600f
        snowGroundPart.snowInWinter = true
        seasonBooks.add(snowGroundPart)
        snowGroundPart = SnowGroundPart("farRightForest_mc", 800f)
        snowGroundPart.parallaxDistance = 600f
        snowGroundPart.snowInWinter = true
        seasonBooks.add(snowGroundPart)
        snowGroundPart = SnowGroundPart("centerGround_mc", 600f)
        snowGroundPart.parallaxDistance = 600f
        snowGroundPart.snowInWinter = true
        seasonBooks.add(snowGroundPart)
        landscapePart = SnowGroundPart("smallTrees_mc", 600f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("pagoda_mc", 600f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("bridgeReflection_mc", 400f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("leftWaterStones_mc", 400f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("rightWaterStones_mc", 400f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("piles_mc", 400f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = SnowGroundPart("bridge_mc", 400f)
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        landscapePart = WaterPart()
        landscapePart.parallaxDistance = 400f
        seasonBooks.add(landscapePart)
        val foregroundPart = ForegroundPart("rightGround_mc", 400f, 600f)
        foregroundPart.parallaxDistance = 400f
        foregroundPart.alignToBottom = true
        seasonBooks.add(foregroundPart)
        val flyingBirdsPart = BirdPart(300f, "birds_mc", "bridge_mc")
        flyingBirdsPart.parallaxDistance = 600f
        seasonBooks.add(flyingBirdsPart)
        flyingBirdsPart.vectorHeight = 150f
        // Only height and distance ranges are set here, and no parallax distance is given.
        val airplaneSpawnerPart = AirplaneSpawner()
        airplaneSpawnerPart.heightRange = FloatRange(400f, 700f)
        airplaneSpawnerPart.distanceRange = FloatRange(1000f, 2500f)
        seasonBooks.add(airplaneSpawnerPart)
        val balloonsPart = BalloonsPart("balloons", "farForest_mc")
        // 825 is multiplied by the view's vectorScale, so a scale of 2 gives 1650.
        balloonsPart.baseY = 825f * landscapeView.vectorScale
        seasonBooks.add(balloonsPart)
        val snowmanPart = SnowmanPart("snowman")
        snowmanPart.vectorX = 720f
        snowmanPart.vectorY = 850f
        seasonBooks.add(snowmanPart)
        snowmanPart.parallaxDistance = 600f
        addHorseBridge(seasonBooks)
        // Tree limits: y within 920..930 and scale within 0.1..1.
        val treeGroup = TreeGroup(260f)
        treeGroup.minY = 920f
        treeGroup.maxY = 930f
        treeGroup.minScale = .1f
        treeGroup.maxScale = 1f
        seasonBooks.add(treeGroup)
        // EggStone is added only when the pelsaLixModel reports isEnabled. Otherwise
        // rightWaterStones_mc gets no egg.
        val isEastereggEnabled = context.pelsaLixModel.isEnabled
        if (isEastereggEnabled) {
            landscapePart = EggStone()
            seasonBooks.add(landscapePart)
        }
        // The sound manager is created last and takes the wind model built above. It receives the
        // current play state and then starts listening to context changes.
        soundController = PondSoundManager(context, windModel)
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    /**
     * Keeps wind and sound in step with later play changes, since doInit read isPlay only once.
     */
    override fun doPlayChange(playing: Boolean) {
        windModel.setPlay(playing)
        soundController.setPlaying(playing)
    }

    companion object
}
