/*
 * Builds a summer village scene: it sets up the view, a season book forced to summer, the parallax
 * layers, the foreground, airplanes, and a numbered navigation graph used for creature movement.
 * Wind and animal sounds follow the play flag at init, and doPlayChange keeps them in step
 * afterwards. Chickens are created once after attach, and the camera projection is set in
 * configureCamera. When debugging is enabled, the debug layer draws the navigation graph over the
 * life layer. doDispose releases the wind model and the sounds, and stops the chicken timer.
 */
package animals

import airplane.AirplaneSpawner
import app.animals.AnimalSoundPlayer
import app.balloon.BalloonsPart
import app.common.FloatRange
import app.gl.Projection2
import app.gl.Vector2
import app.nav.NavGraph
import app.ui.UiFonts
import font.FontStyleFactory
import font.TextStyle
import wind.WindModel
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RectShape
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.BirdPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.GroundStrip
import yo.lib.mp.gl.landscape.parts.SnowGroundPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook

class SummerLandscape : Landscape() {
    lateinit var foreground: ForegroundPart
    lateinit var balloons: BalloonsPart
    private lateinit var windModel: WindModel
    private lateinit var animalSounds: AnimalSoundPlayer
    /**
     * Stays null until onAfterAttach, which is why the dispose call on it is null-safe.
     */
    var chickens: VillageChickens? = null

    companion object {
    }

    lateinit var life: VillageLandscape

    /**
     * Defaults to true, so updateDebugLayer draws the navigation overlay unless this is turned
     * off.
     */
    var debugEnabled = true
        set(value) {
            field = value
        }

    override fun doDispose() {
        windModel.dispose()
        animalSounds.dispose()
        chickens?.stopTimer()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView(this)
        // Virtual size 30 by 18 and parallax scale 600 set the units that the part distances below
        // are measured in.
        view.setVirtualSize(30f, 18f)
        view.setZoomOffset(1f)
        view.setParallaxScale(600f)
        setView(view)
        view.vectorScale
        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        // Forces summer assets regardless of the actual season.
        seasonBook.setSeasonOverride("summer")
        seasonBook.setAssetsSubPath("season")
        view.contentPart.add(seasonBook)
        windModel = WindModel()
        // The wind model is attached to the landscape context and starts in the current play
        // state; doPlayChange updates it later.
        windModel.attach(context)
        windModel.setPlay(isPlay)
        animalSounds = AnimalSoundPlayer(context.soundManager)
        // Sounds start only if the scene is already playing; otherwise doPlayChange starts them.
        if (isPlay) animalSounds.start()

        val hills = HillsLandscape()
        hills.distance = 2000f
        seasonBook.add(hills)
        // Node positions are (x, depth). Nodes with depths near 317 to 382 form a back path, and
        // nodes at 680 form a front row; debug drawing maps the second value to worldZ.
        val navGraph = NavGraph()
        navGraph.addNode(24, Vector2(-698f, 325f))
        navGraph.addNode(5, Vector2(-190f, 319f))
        navGraph.addNode(0, Vector2(-80f, 326f))
        navGraph.addNode(23, Vector2(10f, 317f))
        navGraph.addNode(1, Vector2(138f, 317f))
        navGraph.addNode(21, Vector2(385f, 333f))
        navGraph.addNode(22, Vector2(850f, 382f))
        navGraph.addNode(10, Vector2(-220f, 680f))
        navGraph.addNode(12, Vector2(-265f, 530f))
        navGraph.addNode(14, Vector2(-305f, 610f))
        navGraph.addNode(15, Vector2(-300f, 680f))
        navGraph.addNode(11, Vector2(158f, 680f))
        navGraph.addNode(29, Vector2(331f, 680f))
        navGraph.addNode(30, Vector2(450f, 680f))
        navGraph.addNode(31, Vector2(800f, 680f))
        navGraph.addNode(32, Vector2(1800f, 680f))
        navGraph.addNode(13, Vector2(180f, 610f))
        navGraph.addNode(20, Vector2(150f, 520f))
        navGraph.addNode(25, Vector2(210f, 520f))
        navGraph.addNode(26, Vector2(270f, 520f))
        navGraph.addNode(26, Vector2(270f, 520f)) // same id...
        navGraph.addNode(27, Vector2(0f, 680f))
        navGraph.addNode(28, Vector2(636f, 616f))
        navGraph.addNode(9, Vector2(-190f, 455f))
        navGraph.addNode(2, Vector2(45f, 455f))
        navGraph.addNode(3, Vector2(109f, 460f))
        navGraph.addNode(18, Vector2(226f, 435f))
        navGraph.addNode(7, Vector2(-316f, 505f))
        navGraph.addNode(8, Vector2(-700f, 670f))
        // Each edge joins two node ids added above; nodes 27 and 28 are given no edges.
        navGraph.addEdge(0, 23)
        navGraph.addEdge(23, 1)
        navGraph.addEdge(1, 21)
        navGraph.addEdge(21, 22)
        navGraph.addEdge(0, 2)
        navGraph.addEdge(2, 3)
        navGraph.addEdge(3, 1)
        navGraph.addEdge(24, 5)
        navGraph.addEdge(5, 0)
        navGraph.addEdge(5, 7)
        navGraph.addEdge(7, 8)
        navGraph.addEdge(7, 9)
        navGraph.addEdge(9, 2)
        navGraph.addEdge(3, 18)
        navGraph.addEdge(9, 12)
        navGraph.addEdge(12, 14)
        navGraph.addEdge(14, 15)
        navGraph.addEdge(15, 10)
        navGraph.addEdge(10, 11)
        navGraph.addEdge(11, 29)
        navGraph.addEdge(29, 30)
        navGraph.addEdge(30, 31)
        navGraph.addEdge(31, 32)
        navGraph.addEdge(11, 13)
        navGraph.addEdge(13, 20)
        navGraph.addEdge(20, 3)
        navGraph.addEdge(20, 25)
        navGraph.addEdge(25, 26)
        // drawDebugNodes reads this graph back through view.landscape.animationNavigation.
        animationNavigation = navGraph
        // life layer + ground
        life = VillageLandscape("life")
        // The life layer gathers the pond, the ground, the fences, the balloons, the house and the
        // tree, each added with its own distance.
        life.parallaxDistance = 600f
        seasonBook.add(life)
        val birds = BirdPart(600f, "birds", "ground")
        birds.birdName = "crow"
        birds.vectorHeight = 125f
        birds.distance = 900f
        seasonBook.add(birds)
        val pond = SnowGroundPart("pond_water", 2000f)
        life.add(pond)

        val pondWater = PondWaterPart()
        life.add(pondWater)
        val ground = GroundStrip("ground", 50f, 2000f)
        // fitWidth stretches the ground strip across the view width.
        ground.fitWidth = true
        life.add(ground)

        // this is actually fence
        val fenceBack = SnowGroundPart("fenceBack", 800f)
        life.add(fenceBack)
        val balloonsPart = BalloonsPart("balloons", "fenceBack")
        // The balloons' base is tied to view scale; e.g. with vectorScale 2 this gives 1344.
        balloonsPart.baseY = 672 * view.vectorScale
        balloonsPart.distance = 1400f
        life.add(balloonsPart)
        balloons = balloonsPart
        val building = HouseBuilding(500f)
        life.add(building)
        val tree = SnowGroundPart("tree", 600f)
        life.add(tree)
        val fenceFront = SnowGroundPart("fenceFront", 450f)
        life.add(fenceFront)
        val pondBottom = SnowGroundPart("pond_bottom", 450f)
        life.add(pondBottom)
        val pondTop = SnowGroundPart("pond_top", 450f)
        life.add(pondTop)
        val foregroundPart = ForegroundPart("foreground")
        foregroundPart.scale = 0.6f
        // The burdock foreground is mirrored by a -180 angle, limited to x between 150 and 900,
        // and also forced to summer.
        foregroundPart.setAngleX(-180f)
        foregroundPart.setMinX(150f)
        foregroundPart.setMaxX(900f)
        foregroundPart.path = "landscape/foreground/burdocks"
        foregroundPart.setParallaxDistance(500f)
        foregroundPart.seasonOverride = "summer"
        view.contentPart.add(foregroundPart)
        foreground = foregroundPart
        val airplanePlacement = AirplaneSpawner()
        // Airplanes spawn between heights 500 and 628 and distances 1200 and 2000.
        airplanePlacement.heightRange = FloatRange(500f, 628f)
        airplanePlacement.distanceRange = FloatRange(1200f, 2000f)
        val airplanePart = airplanePlacement
        seasonBook.add(airplanePart)
    }

    override fun onAfterAttach() {
        // Once, after configureCamera: a chicken added to the stage reads the view's projector.
        if (chickens == null) chickens = VillageChickens(view).apply { start() }
    }

    // Draws the navigation graph edges and numbered nodes for debugging
    private fun drawDebugNodes(container: DisplayContainer) {
        // Fails fast with an IllegalStateException if no graph is set or if an edge lookup returns
        // null.
        val navGraph = view.landscape.animationNavigation ?: throw IllegalStateException("Required value was null.")
        for (i in 0 until navGraph.getEdgeCount()) {
            val edge = navGraph.getEdge(i) ?: throw IllegalStateException("Required value was null.")
            val point1 = navGraph.getNode(edge.getFrom()).getPosition()
            val point2 = navGraph.getNode(edge.getTo()).getPosition()
            val edgeSprite = RectShape()
            edgeSprite.setColor(0xffffff)
            edgeSprite.setAlpha(0.2f)
            // The rectangle runs from the projected from-node to the projected to-node. Its y
            // comes from depth alone, with x passed as 0.
            edgeSprite.topLeft = Vector2(projector.projectX(point1.x, point1.y), projector.projectY(0f, point1.y))
            edgeSprite.bottomRight = Vector2(projector.projectX(point2.x, point2.y), projector.projectY(0f, point2.y))
            val vectorScale = 1f
            edgeSprite.scale = vectorScale
            // Wrapping a shape in a LandscapeActor lets it take part in the landscape's display.
            val edgeActor: DisplayObject = LandscapeActor(view, edgeSprite)
            edgeActor.name = "debug_edge"
            container.addChild(edgeActor)
        }
        for (id in navGraph.getNodeEntries()) {
            val point = id.value.getPosition()
            val nodeSprite = CircleShape()
            nodeSprite.setColor(0xffffff)
            nodeSprite.setAlpha(0.4f)
            nodeSprite.radius = 10f
            val nodeActor = LandscapeActor(view, nodeSprite)
            nodeActor.name = "debug_node"
            // Each node circle sits at ground level (worldY 0) at its x and depth, with z-order
            // updates on so it sorts with the scene.
            nodeActor.isZOrderUpdateEnabled = true
            nodeActor.worldX = point.x
            nodeActor.worldY = 0f
            nodeActor.worldZ = point.y
            container.addChild(nodeActor)
            val style = TextStyle(UiFonts.primaryFont(), 15)
            val label = FontStyleFactory.create(style)
            label.setText(id.key.toString())
            // The label is offset by half the radius and three quarters of it, e.g. -5 and -7.5
            // for a radius of 10, to sit over the circle.
            label.x = (-nodeSprite.radius / 2).toFloat()
            label.y = (-nodeSprite.radius * 6 / 8).toFloat()
            label.pivotY = nodeSprite.pivotY
            // A black label on a white circle at 0.4 alpha.
            label.color = 0
            label.alpha = 1f
            label.styleCache
            nodeActor.addChild(label)
        }
    }

    override fun updateDebugLayer() {
        super.updateDebugLayer()
        if (debugEnabled) {
            // Graph debug actors are added to the life layer's container each time this runs with
            // debugging on.
            drawDebugNodes(life.container)
        }
    }

    override fun configureCamera() {
        super.configureCamera()
        // The eye sits at -130 view units and the origin at the horizontal center and 740 units
        // down; e.g. width 1280 and vectorScale 1 put the origin at (640, 740).
        val projection = Projection2()
        projection.setEyeDistance(-130f * view.vectorScale)
        projection.setOriginX(view.width / 2f)
        projection.setOriginY(740 * view.vectorScale)
        projection.setFocal(300f)
        projection.setDepth(300f)
        // The chickens created in onAfterAttach read this projector, which is why they are made
        // after configureCamera.
        view.projector = projection
    }

    override fun doPlayChange(play: Boolean) {
        // Mirrors the init logic so that pausing stops both the wind and the animal sounds.
        windModel.setPlay(play)
        if (play) animalSounds.start() else animalSounds.stop()
    }
}
