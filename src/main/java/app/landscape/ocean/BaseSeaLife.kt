/*
 * Drives a floating actor built from a named symbol of the ocean landscape's sprite tree.
 * Construction picks a random depth from Info.zRange weighted by Info.exponent, scales the sprite
 * by Info.index and sets its horizontal velocity from Info.speed and the direction. startScript
 * runs a MotionScript that, on each tick, moves the actor across the landscape, rocks it with
 * wind-scaled sine motion, tracks a touch-ripple point and feeds time to the wake particles; it
 * finishes at the far bound. A touch calls launch, after which the same script plays the tumbling
 * and sinking animation picked by mode until it finishes. Stage add and stage remove pair up the
 * context listener, the reflection and cancelling the script.
 */
package app.landscape.ocean

import app.common.App
import app.common.FloatRange
import ocean.OceanLandscape
import ocean.OceanLandscape2
import ocean.VesselWakeParticles
import observable.LandscapeContextDelta
import observable.LightUtil
import app.random.RandomUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import app.landscape.ocean.BaseSeaLife.Companion.Info
import app.landscape.ocean.BaseSeaLife.Companion.Placement
import app.util.EasingFunctions
import app.belneto.InteractiveRipple
import app.belneto.WaterLayer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Construction throws IllegalStateException when symbolName is not found in the sprite tree,
 * before any of the init block runs.
 */
abstract class BaseSeaLife(val oceanLife: OceanLandscape2, private val symbolName: String, private var info: Info):
    LandscapeActor(oceanLife.getView(), checkNotNull(oceanLife.spriteTree.findSymbol(symbolName))) {

    companion object {
        /**
         * Projected landscape width at the mean depth of the z range, divided by the horizontal speed.
         */
        fun calcSpeed(view: LandscapeView, v: Info): Float = computeDriftSpeed(view, v)

        /**
         * The depth used is a power mean of the zRange ends with power k = exponent+1, ((a^k +
         * b^k)/2)^(1/k): for zRange 100..300 and exponent 1, k is 2 and midZ is sqrt(50000), about
         * 223.6. The projected width of the view at that depth is then divided by |speed| times
         * the same 1.5000001 factor used for vx, giving width over actual velocity; a speed of 0
         * gives an infinite or NaN float, not an exception.
         */
        fun computeDriftSpeed(view: LandscapeView, v: Info): Float {
            val exponent = v.exponent + 1
            var part: Float
            val midZ: Float = ((v.zRange.start.toDouble().pow(exponent.toDouble()).toFloat() +
                    v.zRange.end.toDouble().pow(exponent.toDouble()).toFloat()) * 0.5f).toDouble()
                .pow((1 / exponent).toDouble()).toFloat()
            part = view.projector.project(0f, midZ)
            val forFull: Float =
                view.projector.project(view.width, midZ)
            val driftSpeed = (forFull - part) / (abs(v.speed) * 1.5000001f)
            return driftSpeed
        }

        /**
         * Chosen by placeByMode: SCREEN and LANDSCAPE pick a random x over the stage or the
         * landscape, and the OFFSCREEN values put the actor beyond the edge it enters from, given
         * its direction.
         */
        enum class Placement {
            SCREEN,
            LANDSCAPE,
            OFFSCREEN_INSTANT,
            OFFSCREEN_LANDSCAPE,
            OFFSCREEN_DELAYED
        }

        /**
         * Mutable spawn parameters held by reference; worldZ and the scale are derived from them
         * once in init, while speed is read again whenever direction is set and by the speed
         * calculations.
         */
        open class Info(
            var phase: Float,
            var speed: Float,
            var zRange: FloatRange,
            var exponent: Float,
            var index: Int,
            var count: Int,
            var offsetX: Float,
        ) {
            /**
             * The depths the life spawns at: the same as [zRange].
             */
            var range: FloatRange
                get() = zRange
                set(value) {
                    zRange = value
                }

            /**
             * Sets the speed the life crosses the landscape at.
             */
            fun scaleRate(value: Float) {
                // vx keeps its old value until direction is next set, since only the direction
                // setter and init compute it from speed.
                speed = value
            }

            /**
             * The size the life is drawn at, the same as [index].
             */
            val size: Int
                get() = index

            /**
             * The nearest depth the life spawns at.
             */
            val distance: Float
                get() = zRange.start
        }
    }

    /**
     * Called on stage add and whenever the context reports a light or sky change; the light child
     * is shown only while the context light is on, and the body gets a color transform computed
     * for the current worldZ.
     */
    protected open fun updateLight() {
        val light = lightObject
        if (light != null) {
            light.setVisible(context.light.isOn())
        }
        val colorTransform = bodyContent.requestColorTransform()
        LightUtil.computeColorTransform(context, colorTransform, worldZ)
        bodyContent.applyColorTransform()
    }

    /**
     * Moves the actor across the landscape while rocking it on the waves.
     */
    open class MotionScript(private val vessel: BaseSeaLife) : BoundedMoveScript(vessel) {
        /**
         * Time this script started, used for the sway; distinct from the vessel's startTime, which
         * marks the launch.
         */
        private var startTime: Long = 0
        /**
         * Resting y of the content captured in doStart; the sway offsets from it instead of
         * compounding on the current y.
         */
        private var baseY = 0f
        private val sink: InteractiveRipple
        /**
         * Ripple point handle; stays -1 until doStart adds a point for a movable actor.
         */
        private var ticket: Int
        private var phase = 0f

        init {
            sink = vessel.getOcean().water.getTouchRipples()
            ticket = -1
        }

        /**
         * Releases the ripple point taken in doStart, under the same isMovable check.
         */
        override fun doFinish() {
            super.doFinish()
            if (vessel.isMovable()) {
                sink.removePoint(ticket)
            }
        }

        override fun doStart() {
            super.doStart()
            // Example: content y 0, offsetX 0.2 and height 50 at scale 2 give an unscaled height
            // of 25 and baseY -5.
            baseY = actor.content.getY() - vessel.getInfo().offsetX * (actor.height / actor.getScale())
            startTime = App.getTimeMillis()
            if (vessel.isMovable()) {
                ticket = sink.addPoint()
            }
        }

        /**
         * Order per tick: sway and bound check first, then the launch animation only once
         * launched, then the ripple point, then the wake time.
         */
        override fun doTick(time: Long) {
            val t = App.getTimeMillis()
            val height = actor.height / actor.getScale()
            applySway(time, t, height)
            if (vessel.isStarted()) {
                animateByMode(t, height)
            }

            if (vessel.isMovable()) {
                val point = PointF2(
                    actor.screenX,
                    actor.screenY
                )
                // The ripple point is given as a fraction of the landscape view: screenX 400 on a
                // width of 800 becomes 0.5.
                point.x = point.x / vessel.getOcean().water.getLandscapeView().width.toFloat()
                point.y = point.y / vessel.getOcean().water.getLandscapeView().height.toFloat()
                sink.movePoint(vessel.getOcean().water, point, ticket)
            }
            // Accumulates tick time scaled by 0.001, the same scaling applySway uses on worldX,
            // and hands the total to the wake particles if any are set.
            phase += time * 0.001f
            val controller = vessel.getController()
            controller?.setTime(phase)
        }

        /**
         * Non-finite wind speed is treated as calm. Once worldX passes the bound on the side the
         * actor is heading, it is clamped into getMinX..getMaxX and the script finishes.
         */
        protected fun applySway(time: Long, now: Long, height: Float) {
            val wind = vessel.context.weather.wind
            val v =
                if (wind.speed.value.isInfinite() || wind.speed.value.isNaN()) 0f else WaterLayer.windScale(
                    wind.speed.value
                )
            val dur = now - startTime
            actor.worldX = actor.worldX + time * actor.vx / 1000
            // direction 2 moves towards the maximum, direction 1 towards the minimum
            if (actor.direction == 2 && actor.worldX > getMaxX() ||
                actor.direction == 1 && actor.worldX < getMinX()
            ) {
                actor.setWorldX(
                    EasingFunctions.clamp(
                        actor.worldX,
                        this.getMinX(),
                        this.getMaxX()
                    )
                )

                finish()
                return
            }
            val swimSpeed: Float
            // The floor of 0.1 keeps some bob and tilt in calm wind; with the default speedFactor
            // and amplitude of 0 there is none at all.
            swimSpeed = max(0.1f, v * 0.5f)
            // angle grows by fadeRate per elapsed millisecond; the 0.2*cos term warps the sine's
            // shape but not its period, so the default 0.005 repeats every 2π/0.005, about 1257
            // ms.
            val angle = dur * vessel.getFadeRate()
            val returnFade = 0.2f * cos(angle.toDouble()).toFloat()
            actor.content.setY(baseY - sin((angle + returnFade).toDouble()).toFloat() * height * swimSpeed * vessel.getSpeedFactor())
            // Rotation uses the same wave shifted by a fixed phase, so the tilt does not peak
            // together with the height.
            val t2 = dur * vessel.getFadeRate() + 1.2566371f
            val returnFade2 = 0.2f * cos(t2.toDouble()).toFloat()
            actor.content.setRotation(
                -sin((t2 + returnFade2).toDouble()).toFloat() * PI.toFloat() * 0.1f * swimSpeed * vessel.getAmplitude()
            )
        }

        /**
         * t is seconds since launch, and each mode divides it by a duration so that timeFactor
         * runs from 0 to 1, after which the script finishes. Each branch adds to the current y and
         * rotation every tick rather than setting them, so the drift speeds up as timeFactor
         * grows, while vx falls linearly from the base velocity to 0. Mode 1, the default, and any
         * unlisted mode finish on the first launched tick.
         */
        open fun animateByMode(now: Long, height: Float) {
            val t = (now - vessel.startTime) * 0.001f
            val mode = vessel.getMode()
            val y: Float
            val timeFactor: Float
            when (mode) {
                5 -> {
                    // Duration is index/15 seconds: index 30 gives 2 s.
                    timeFactor = t / (vessel.getInfo().index / 15f)
                    actor.content.setY(actor.content.getY() + timeFactor.toDouble().pow(4.0).toFloat() * 1.5f * actor.height)
                    actor.content.setRotation(actor.content.getRotation() + timeFactor.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f)
                    actor.vx = vessel.getVelocity() * (1 - timeFactor)
                    if (timeFactor > 1) {
                        finish()
                    }
                }

                4 -> {
                    // A fixed 12 s; the tilt turns by startDirection times the current direction
                    // sign, so it follows the touched side.
                    timeFactor = t / 12f
                    actor.content
                        .setY(actor.content.getY() + (0.3f * timeFactor + 1.8f * timeFactor.toDouble().pow(3.0).toFloat()) * height)
                    y = actor.content.getRotation() + timeFactor.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f * vessel.getStartDirection() * actor.directionSign
                    actor.content.setRotation(y)
                    actor.vx = vessel.getVelocity() * (1 - timeFactor)
                    if (timeFactor > 1) {
                        finish()
                    }
                }

                3 -> {
                    // Duration is 6 s times index/14 clamped to 1..2, so 6 to 12 s: index 21 gives
                    // 9 s.
                    timeFactor = t / (6f * EasingFunctions.clamp(vessel.getInfo().index / 14f, 1f, 2f))
                    actor.content
                        .setY(actor.content.getY() + timeFactor.toDouble().pow(3.0).toFloat() * 1f * actor.height)
                    actor.content
                        .setRotation(actor.content.getRotation() + timeFactor.toDouble().pow(2.0).toFloat() * PI.toFloat() * 1.5f * vessel.getStartDirection() * actor.directionSign)
                    // abs and directionSign keep vx pointing the current way whatever the sign of
                    // the base velocity.
                    actor.vx = abs(vessel.getVelocity()) * (1 - timeFactor) * vessel.directionSign
                    if (timeFactor > 1) {
                        finish()
                    }
                }

                2 -> {
                    // A fixed 4 s.
                    timeFactor = t / 4f
                    actor.content
                        .setY(actor.content.getY() + (0.3f * timeFactor + 1.5f * timeFactor.toDouble().pow(4.0).toFloat()) * actor.height)
                    actor.content.setRotation(actor.content.getRotation() + timeFactor.toDouble().pow(3.0).toFloat() * PI.toFloat() * 1f)
                    actor.vx = vessel.getVelocity() * (1 - timeFactor)
                    if (timeFactor > 1) {
                        finish()
                    }
                }

                else -> {
                    finish()
                }
            }
        }

        protected fun getBaseY(): Float {
            return baseY
        }

        protected fun getSink(): InteractiveRipple {
            return sink
        }

        protected fun getTicket(): Int {
            return ticket
        }
    }

    /**
     * Setting direction recomputes vx from info.speed and the new sign and overwrites
     * velocityBase, discarding any value set through setVelocity or baseVelocity.
     */
    override var direction: Int
        get() = super.direction
        set(value) {
        super.direction = value
        vx = info.speed * 1.5000001f * directionSign
        velocityBase = vx
    }

    /**
     * JvmName keeps this JVM method from clashing with the getter of the direction property.
     */
    @JvmName("directionValue")
    fun getDirection(): Int {
        return super.direction
    }

    final override fun getScale(): Float {
        return _scale
    }

    /**
     * A factor equal to the current one, initially 1, returns before the hit area and clip are
     * updated. The clip is a square of side twice the larger of width and height, centred on x and
     * reaching s above the origin: width 40 and height 30 give Rect2(-40, -80, 80, 80).
     */
    final override fun setScale(factor: Float) {
        if (_scale == factor) {
            return
        }
        _scale = factor
        super.setScale(factor)
        autoSizeAndHitArea()
        val s = Math.max(width * 2, height * 2)
        setClipRect(Rect2(-s / 2, -s, s, s))
    }

    /**
     * Forwards a non-null delta to updateMovement; a null delta is ignored.
     */
    protected open fun onContextDelta(delta: DeltaEvent?) {
        if (delta != null) updateMovement(delta)
    }

    /**
     * globalToLocal is given the same point as input and output, so the stage point is mapped into
     * the container's coordinates in place. Direction 2 heads towards the maximum and so enters
     * from the left: the OFFSCREEN modes put it at the left edge and shift worldX half a width
     * further out, and the other direction mirrors this on the right.
     */
    open fun placeByMode(mode: Placement) {
        when (mode) {
            Placement.SCREEN -> {
                val rp: PointF2 = PointF2(
                    context.stage.getWidth() * Random.nextFloat(),
                    0f
                )
                val p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
                screenX = p.x
            }

            Placement.LANDSCAPE -> setScreenX(
                RandomUtil.randomBetween(
                    0f,
                    landscapeView.viewWidth
                )
            )

            Placement.OFFSCREEN_INSTANT -> if (getDirection() == 2) {
                val rp: PointF2 = PointF2(0f, 0f)
                val p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
                screenX = p.x
                worldX = worldX - width / 2
            } else {
                val rp: PointF2 = PointF2(context.stage.getWidth(), 0f)
                val p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
                screenX = p.x
                worldX = worldX + width / 2
            }

            Placement.OFFSCREEN_LANDSCAPE -> if (getDirection() == 2) {
                screenX = 0f
                worldX = worldX - width / 2
            } else {
                screenX = landscapeView.viewWidth
                worldX = worldX + width / 2
            }

            // The delayed start lies halfway between the stage edge and the landscape edge on the
            // entry side: for direction 2, halfway between 0 and the stage's left edge; otherwise,
            // between the stage's right edge and the landscape width.
            Placement.OFFSCREEN_DELAYED -> if (getDirection() == 2) {
                val rp: PointF2 = PointF2(0f, 0f)
                val p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
                screenX = p.x * 0.5f
                worldX = worldX - width / 2
            } else {
                val rp: PointF2 = PointF2(context.stage.getWidth(), 0f)
                val p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
                screenX = p.x + (landscapeView.width - p.x) * 0.5f
                worldX = worldX + width / 2
            }
        }
    }

    /**
     * Same formula as computeDriftSpeed but at this actor's own worldZ: projected landscape width
     * over the actual horizontal speed.
     */
    fun computeSpeedPerPixel(): Float {
        val minScreen = oceanLife.getView().projector.project(0f, worldZ)
        val maxScreen =
            oceanLife.getView().projector.project(oceanLife.getView().width, worldZ)
        val speedPerPixel = (maxScreen - minScreen) / (abs(info.speed) * 1.5000001f)
        return speedPerPixel
    }

    /**
     * Screen position as a fraction of the landscape width, measured along the direction of motion.
     * @return screenFraction
     */
    fun getScreenFraction(): Float {
        // Example: screenX 200 on width 800 gives 0.25 when heading towards the maximum and 0.75
        // the other way.
        var screenFraction = screenX / landscapeView.width
        if (getDirection() != 2) {
            screenFraction = 1 - screenFraction
        }
        return screenFraction
    }

    /**
     * Same as [computeSpeedPerPixel], but measured across the visible stage.
     */
    val speedOnScreen: Float
        get() {
            // Stage edges at x 0 and at stage width are mapped into the container first, so only
            // the part of the landscape visible on stage is measured.
            var rp: PointF2 = PointF2(0f, 0f)
            var p: PointF2 = oceanLife.getContainer().globalToLocal(rp, rp)
            val minScreen = oceanLife.getView().projector.project(p.x, worldZ)
            rp = PointF2(context.stage.getWidth(), 0f)
            p = oceanLife.getContainer().globalToLocal(rp, rp)
            val maxScreen = oceanLife.getView().projector.project(p.x, worldZ)
            val speedPerPixel = (maxScreen - minScreen) / (abs(info.speed) * 1.5000001f)
            return speedPerPixel
        }

    /**
     * The null check throws on a null event, and the cast throws if the delta is not a
     * LandscapeContextDelta. Light is refreshed only on light or sky changes, but every change
     * reaches onContextDelta.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val d = e.delta as LandscapeContextDelta
        if (d.lightChanged || d.skyChanged) {
            updateLight()
        }
        onContextDelta(e)
    }

    /**
     * bubbles is set before the touch check, so the event keeps propagating even when touch is
     * disabled. Type 0 plays the touch sound at volume 0.2, panned by screen position: screenX at
     * three quarters of the width gives 0.5. Type 1 launches towards -1 when the touch is left of
     * the actor's local origin on stage, otherwise towards 1.
     */
    override fun doMotion(e: PixiEvent) {
        super.doMotion(e)
        e.bubbles = true
        if (!this.touchEnabled) return
        when (e.getType2()) {
            0 -> {
                // Throws if the context has no sound pool, even when the actor has no sound name.
                val soundPool = checkNotNull(landscapeView.getContext().soundPool)
                val name = soundName
                if (name != null) {
                    val screenFraction = screenX / landscapeView.width
                    soundPool.playSound(name, 0.2f, screenFraction * 2 - 1)
                }
            }

            1 -> {
                val centerOnStage: PointF2 = PointF2()
                localToGlobal(centerOnStage, centerOnStage)
                val direction = if (e.getX() < centerOnStage.x) -1 else 1
                launch(direction)
            }
        }
    }

    /**
     * The reflection is created here, so reading the lateinit reflection before the first stage
     * add throws.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
        // Bound references to the same method of the same object compare equal in Kotlin, which
        // lets the remove in doStageRemoved match this add.
        context.onChange.add(::onLandscapeContextChange)
        this.reflection = LandscapeReflection.Reflection(this)
        reflection.alpha = 0.4f
        getOceanLandscape().addReflection(reflection)
    }

    override fun doStageRemoved() {
        getOceanLandscape().removeReflection(reflection)
        context.onChange.remove(::onLandscapeContextChange)
        // The finish callback set in startScript calls exited() only when the script is not
        // cancelled.
        motionScript?.cancel()
        super.doStageRemoved()
    }

    /**
     * Runs the motion script across the landscape; the actor exits when the script finishes uncancelled.
     */
    fun startScript() {
        // The script is bounded to 0..viewWidth and kept in motionScript so doStageRemoved can
        // cancel it.
        val s = createScript()
        s.startX = 0f
        s.endX = landscapeView.viewWidth
        s.onFinishCallbackFun = {
            if (!(s.isCancelled)) {
                exited()
            }
        }
        runScript(s)
        this.motionScript = s
    }

    /**
     * Sets the life off across the landscape.
     */
    fun activate() {
        startScript()
    }

    open fun createScript(): MotionScript {
        return MotionScript(this)
    }

    /**
     * Runs once; later calls return early. The direction and time it records drive animateByMode,
     * which the script only calls once isStarted is true.
     */
    open fun launch(direction: Int) {
        if (started) return
        started = true
        startDirection = direction
        startTime = App.getTimeMillis()
        getOcean().onVesselDisposed(this)
    }

    fun getOcean(): OceanLandscape2 {
        return oceanLife
    }

    fun getInfo(): Info {
        return info
    }

    fun setTouchEnabled(value: Boolean) {
        touchEnabled = value
    }

    fun isMovable(): Boolean {
        return movable
    }

    fun setMovable(value: Boolean) {
        movable = value
    }

    fun isStarted(): Boolean {
        return started
    }

    fun getStartDirection(): Int {
        return startDirection
    }

    /**
     * Optional child named light, toggled by updateLight.
     */
    private var lightObject: DisplayObject? = null
    /**
     * The child named body, or the whole content when there is none; receives the light color
     * transform.
     */
    private val bodyContent: DisplayObject
    fun getAmplitude(): Float {
        return amplitude
    }

    fun setAmplitude(value: Float) {
        amplitude = value
    }

    fun getVelocity(): Float {
        return velocityBase
    }

    fun setVelocity(value: Float) {
        velocityBase = value
    }

    fun getSpeedFactor(): Float {
        return speedFactor
    }

    fun setSpeedFactor(value: Float) {
        speedFactor = value
    }

    fun getFadeRate(): Float {
        return fadeRate
    }

    fun setFadeRate(value: Float) {
        fadeRate = value
    }

    /**
     * Radians of sway per elapsed millisecond.
     */
    private var fadeRate = 0.005f
    private var velocityBase = 0f
    private var movable = true
    /**
     * Stays -1 until launch records the touched side.
     */
    private var startDirection = -1
    /**
     * Selects the branch of animateByMode; DuckVessel sets 5.
     */
    private var mode = 1
    private var motionScript: Actor2dScript? = null
    private var speedFactor = 0f
    private var amplitude = 0f
    private var touchEnabled = true
    /**
     * Holds the last factor passed to setScale, so an equal factor can be skipped.
     */
    private var _scale = 1f

    /**
     * Time of the launch, read by the motion script.
     */
    var startTime: Long = 0
        private set
    private var started = false
    protected var soundName: String? = null
    fun getMode(): Int {
        return mode
    }

    fun setMode(value: Int) {
        mode = value
    }

    /**
     * Assigned in doStageAdded.
     */
    lateinit var reflection: LandscapeReflection.Reflection

    private var controller: VesselWakeParticles? = null
    protected fun getController(): VesselWakeParticles? {
        return controller
    }

    protected fun setController(value: VesselWakeParticles?) {
        controller = value
    }

    private fun getOceanLandscape(): LandscapeReflection {
        return (oceanLife.getLandscape() as OceanLandscape).reflection
    }

    /**
     * The motion script of a sea life, with the hooks its kinds override: the sway on the waves
     * ([updatePosition]) and the launch animation ([updateFrame]).
     */
    open class Behavior(private val life: BaseSeaLife) : MotionScript(life) {
        /**
         * JvmName avoids a JVM clash between this getter and the inherited getBaseY().
         */
        protected val baseY: Float
            @JvmName("baseYValue") get() = getBaseY()

        fun updatePosition(time: Long, now: Long, height: Float) {
            applySway(time, now, height)
        }

        override fun animateByMode(now: Long, height: Float) {
            updateFrame(now, height)
        }

        open fun updateFrame(time: Long, scale: Float) {
            super.animateByMode(time, scale)
        }

        /**
         * The wake grows with the size of the life.
         */
        fun getWakeStrength(): Float = life.getInfo().size.toFloat()

        /**
         * Magnitude of the current vx, so it falls as a launch animation slows the actor.
         */
        fun getWakeRate(): Float = abs(life.vx)
    }

    /**
     * Created on first access through the overridable createBehavior; it is separate from the
     * script that startScript runs, which comes from createScript.
     */
    val behavior: Behavior by lazy { createBehavior() }

    open fun createBehavior(): Behavior = Behavior(this)

    val host: OceanLandscape2
        get() = oceanLife

    /**
     * Shares storage with getVelocity and setVelocity; the direction setter overwrites it.
     */
    var baseVelocity: Float
        get() = velocityBase
        set(value) {
            velocityBase = value
        }

    val baseSpeed: Float
        get() = abs(velocityBase)

    var spriteIndex = 0
    var maxSpeed = 0f
    var acceleration = 0f
    var turnRate = 0f

    /**
     * The sound the life plays when touched.
     */
    var sprite: String?
        get() = soundName
        set(value) {
            soundName = value
        }

    private var stateStartTime = 0L

    /**
     * 0 while sailing, 1 once sinking.
     */
    var state = 0
        set(value) {
            field = value
            // Every assignment, even of the same value, restamps stateStartTime.
            stateStartTime = App.getTimeMillis()
        }

    fun getStateStartTime(): Long = stateStartTime

    fun isSinking(): Boolean = state == 1

    /**
     * Overridable hook; the default only calls placeByMode, and setSpawnMode goes through it.
     */
    open fun handleOffscreen(mode: Placement) {
        placeByMode(mode)
    }

    /**
     * Called on each landscape context change, so the life can follow the wind.
     */
    open fun updateMovement(e: DeltaEvent) {
    }

    fun setWakeParticles(p: VesselWakeParticles?) {
        setController(p)
    }

    /**
     * The time the life takes to cross the landscape at its depth, in seconds.
     */
    val size: Float
        get() = computeSpeedPerPixel()

    /**
     * How much of its way across the landscape the life has gone, from 0 to 1 (see
     * [getScreenFraction]).
     */
    fun getDepth(): Float = getScreenFraction()

    /**
     * Places the life again by [mode], for the direction it has now.
     */
    fun setSpawnMode(mode: Placement) {
        handleOffscreen(mode)
    }

    /**
     * Whether the life is disposed when it leaves the landscape.
     */
    fun setAutoRemove(value: Boolean) {
        toDisposeOnExit = value
    }

    /**
     * Runs after all property initializers above it, so _scale is already 1 when setScale is
     * called here.
     */
    init {
        this.lightObject = (this.content as DisplayContainer).getChildByNameOrNull("light")
        val content = (this.content as DisplayContainer).getChildByNameOrNull("body")
        bodyContent = content ?: this.content
        this.setInteractive(true)
        this.isZOrderUpdateEnabled = true
        this.worldY = 0f
        // Depth is drawn from zRange by randomPower weighted with exponent, and is not recomputed
        // if info changes later.
        this.worldZ = RandomUtil.randomPower(info.zRange, info.exponent)
        val rp = PointF2()
        DisplayUtils.measure(this.content, rp)
        // The scale makes the drawn width 20*index*1.5 whatever the measured width rp.x: a 40-wide
        // symbol with index 10 gets scale 7.5 and width 300.
        setScale(20f / rp.x * info.index * 1.5000001f)
        // vx is set directly here rather than through the direction setter, using the current
        // directionSign.
        vx = info.speed * 1.5000001f * directionSign
        velocityBase = vx
    }
}
