/*
 * Assembles the airport landscape. doInit builds the view, a contour hit tester and a season book,
 * then adds every layer with its parallax distance, and finally creates the ambient sound
 * controller. The runway part it keeps is the source of runawayModel and drives track stopping and
 * screenshot preparation, so those members need doInit to have run. Playback changes and disposal
 * go to the sound controller, which therefore must exist before either is called.
 */
package app.landscape

import app.airport.RunawayModel
import app.airport.RunawayPart
import cloud.CloudPart
import landscape.CityLandscape
import landscape.terminal.TerminalPart
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.gl.landscape.core.ContourHitTester
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.GroundStrip
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

class RunawayLandscape() : Landscape() {
    private lateinit var runaway: RunawayPart
    private lateinit var soundController: AmbientSoundController

    /**
     * Throws if read before doInit assigns runaway.
     */
    val runawayModel: RunawayModel
        get() = runaway.model

    /**
     * Ignores trackId and stops the whole runway model.
     */
    override fun stopTrack(trackId: String) {
        runaway.model.stop()
    }

    /**
     * Spawns an extra plane for a screenshot, positions it and then invokes callback
     * synchronously; shotId is not used.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        var m = runaway.model
        val pivot = m.createPlane(m.rootLayer, "elParaguas")
        pivot.updateLight()
        pivot.dob.flipX = true
        pivot.start()
        val dob = pivot.dob
        dob.name = "screenshot-plane"
        val vectorScale = view.vectorScale
        // Places the plane 50 vector units right of center and 200 above the origin, scaled by
        // vectorScale; with vectorScale 2 on a 1000-wide view that gives x 600, y -400.
        dob.worldX = view.width / 2f + vectorScale * 50
        dob.worldY = -vectorScale * 200f
        // 10 degrees
        dob.rotation = 0.17453292f
        dob.scaleX = -1f
        val topLight = dob.container.getChildByName("topLight_mc")
        topLight.visible = true
        topLight.alpha = 0.5f
        callback.run()
    }


    override fun doPlayChange(value: Boolean) {
        soundController.setPlaying(value)
    }

    override fun doDispose() {
        // The sound controller is disposed before the base dispose runs.
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // Outline points in vector units, running left to right from x 0 to x 960; handed to the
        // view through setHitTester.
        val hitTester = ContourHitTester(
            arrayOf(
                PointF2(0f, 680f),
                PointF2(150f, 680f),
                PointF2(150f, 760f),
                PointF2(225f, 760f),
                PointF2(225f, 620f),
                PointF2(328f, 620f),
                PointF2(328f, 730f),
                PointF2(390f, 730f),
                PointF2(460f, 740f),
                PointF2(460f, 780f),
                PointF2(520f, 780f),
                PointF2(520f, 700f),
                PointF2(640f, 700f),
                PointF2(640f, 770f),
                PointF2(690f, 770f),
                PointF2(690f, 670f),
                PointF2(757f, 670f),
                PointF2(757f, 800f),
                PointF2(757f, 810f),
                PointF2(960f, 810f)
            )
        )

        val view = LandscapeView(this)
        view.setParallaxScale(200f)
        // The view is attached before the hit tester and parts are set, and the book attaches to
        // this landscape at index 0 before it joins the view content.
        attachView(view)
        view.setHitTester(hitTester)

        var book = SpriteTreeSeasonBook("seasonBook")
        book.attachTo(this, 0)
        view.contentPart.add(book)

        //ground
        val ground = GroundStrip("ground_mc", 10f, 250f)
        ground.isSolid = true
        book.add(ground)
        ground.parallaxDistance = 200f

        // TREES
        var part: LandscapePart = SnowGroundPart("trees_mc", 400f)
        // Trees use 400 both as constructor distance and as parallaxDistance; the other layers
        // here range from 200 to 300.
        part.parallaxDistance = 400f
        book.add(part)

        // SIGNS
        part = SignsPart()
        part.parallaxDistance = 200f
        book.add(part)

        // BEACONS
        part = BeaconsPart()
        part.parallaxDistance = 200f
        book.add(part)

        //lanterns
        part = LanternsPart()
        part.parallaxDistance = 250f
        book.add(part)

        //poles
        part = PolesPart()
        part.parallaxDistance = 250f
        book.add(part)

        //WIND SOCK
        part = WindSockPart()
        part.parallaxDistance = 200f
        book.add(part)

        //city
        book.add(CityLandscape())

        //terminal
        part = TerminalPart()
        part.parallaxDistance = 280f
        book.add(part)

        //runaway
        val runawayPart = RunawayPart()
        // Kept for runawayModel, stopTrack and prepareShot.
        runaway = runawayPart
        runawayPart.parallaxDistance = 250f
        book.add(runawayPart)

        //birds
        var birds = BirdPart(300f, "birds", "ground_mc")
        birds.parallaxDistance = 300f
        book.add(birds)
        // vectorHeight is set after the birds join the book.
        birds.vectorHeight = 1000f

        //clouds
        var cloud = CloudPart(200f)
        cloud.x = 310f
        cloud.y = 940f
        cloud.alpha = 0.1f
        cloud.scale = 1f
        book.add(cloud)

        // The egg part is added only when pelsaLix is enabled, since it places egg 3 into
        // beacon1_mc.
        if (context.pelsaLix.isEnabled) {
            book.add(EggBeaconPart())
        }

        // Created last, after all parts, and started with the current play state; doPlayChange and
        // doDispose assume this has run.
        soundController = AmbientSoundController(context)
        soundController.setPlaying(isPlay)
        soundController.start()
    }

    companion object {

    }
}
