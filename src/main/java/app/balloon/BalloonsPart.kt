/*
 * Spawns balloon actors into a spawn rectangle in this part's container that follows the
 * landscape's sky, and counts the live ones. After attach, updatePosition derives the bounds, and
 * sky size changes, setViewX, setMaxWidth and baseY redo it. A delay timer spawns a balloon at a
 * side edge on each tick and then reschedules, but only while isSpawnAllowed holds. Special events
 * spawn a centered, a random or a fiesta batch of balloons, all sharing one projector set up in
 * doAttach.
 */
package app.balloon

import app.common.FloatRange
import app.common.Log2
import app.gl.Projection2
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import app.theme.SkyModelDelta
import app.sound.DelayTimer
import app.landscape.stage.LandscapeStage
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

class BalloonsPart(name: String, id: String) : LandscapePart(name, id) {
    /**
     * Rises in createBalloon and falls in balloonDisposeListener, so it counts live balloons;
     * startFiesta reads it.
     */
    private var balloonCount = 0
    /**
     * Set in doInit; createBalloon before doInit throws, since the property is lateinit.
     */
    private lateinit var balloonFactory: SignLighter

    /**
     * Last balloon created
     */
    private var lastBalloon: BalloonActor? = null
    /**
     * Depth range pickSpawnZ draws each balloon's worldZ from.
     */
    var spawnRange = FloatRange(600f, 1200f)

    /**
     * The distances balloons fly at: the same range as [spawnRange].
     */
    var heightRange: FloatRange
        get() = spawnRange
        set(value) {
            spawnRange = value
        }

    /**
     * NaN means updatePosition puts no cap on the bounds width.
     */
    private var maxWidth = Float.NaN
    var spawnAnchor = SpawnAnchor(this)
    private var projector = Projection2()
    private val spawnTimer = DelayTimer(1000, 1)
    /**
     * Last value given to setViewX; NaN means updatePosition applies no horizontal shift.
     */
    private var viewX = Float.NaN

    /**
     * Spawn rectangle in the parent container's coordinates; the 200 by 200 default holds only
     * until updatePosition first runs.
     */
    val bounds = Rect2(0f, 0f, 200f, 200f)

    /**
     * The lowest y where balloons fly, in this part's container; NaN leaves the whole sky.
     */
    var baseY = Float.NaN
        set(value) {
            field = value
            if (isAttached) updatePosition()
        }

    /**
     * True only for an absolute wind speed from 2 to 15, while playing, with no precipitation, a
     * temperature of at least -15 and no night; a wind speed of -3 passes, since its absolute
     * value is tested.
     */
    private fun isSpawnAllowed(): Boolean {
        val context = context
        val windSpeed = abs(context.windSpeed)
        var isSpawnAllowed = !(windSpeed < 2 || windSpeed > 15) && isPlay
        val moment = context.momentModel
        val weather = moment.weather
        isSpawnAllowed = isSpawnAllowed && !weather.sky.precipitation.isPrecipitation()
        if (weather.temperature.value < -15) {
            return false
        }
        return isSpawnAllowed && !context.isNight
    }

    /**
     * Recalculate spawn bounds
     */
    private fun updatePosition() {
        // The sky's scaled size, taken from the landscape's origin, is mapped through global
        // coordinates into the parent container, so the bounds follow the landscape's transform.
        val sky = view.sky
        bounds.left = 0f; bounds.top = 0f
        bounds.width = sky.getWidth() * sky.getScaleValue()
        bounds.height = sky.getHeight() * sky.getScaleValue()

        val landscape = landscape
        val topLeft = landscape.localToGlobal(PointF2(bounds.left, bounds.top))
        val bottomRight = landscape.localToGlobal(PointF2(bounds.getRight(), bounds.getBottom()))
        val parentContainer = checkNotNull(parent).container
        parentContainer.globalToLocal(topLeft, topLeft)
        parentContainer.globalToLocal(bottomRight, bottomRight)
        bounds.set(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y)
        val localBounds = bounds
        val viewX = checkNotNull(view.dob).x
        // Shifts the left edge by how far the view moved from the stored viewX: stored 100 and
        // current 60 add 40.
        if (!this.viewX.isNaN()) {
            localBounds.left += (this.viewX - viewX)
        }
        // Top 100, height 500 and baseY 400 give height 300; a baseY above the top gives 0, not a
        // negative height.
        if (!baseY.isNaN() && localBounds.top + localBounds.height > baseY) {
            localBounds.height = (baseY - localBounds.top).coerceAtLeast(0f)
        }
        if (!maxWidth.isNaN() && localBounds.width > maxWidth) {
            localBounds.width = maxWidth
        }
    }

    /**
     * The widest the balloons' spawn bounds get, in this part's container; NaN for the whole sky.
     */
    fun setMaxWidth(value: Float) {
        maxWidth = value
        if (isAttached) updatePosition()
    }

    /**
     * Recomputes bounds only for sky deltas flagged all or size.
     */
    private val skyListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val d = e.delta as SkyModelDelta
            if (!d.all && !d.size) {
                return
            }
            updatePosition()
        }
    }

    private fun trySpawn() {
        val context = context
        // One chance in ten of an immediate balloon at a random x.
        if (!context.isNight && isSpawnAllowed() && RandomSource.nextFloat() < 0.1) {
            spawnBalloon(false)
        }
    }

    /**
     * Builds the balloon from the theme's sprite tree, styles it with balloonFactory, counts it
     * and adds the listener that undoes the count when the autodisposing balloon is disposed.
     */
    private fun createBalloon(): BalloonActor {
        val theme = LandscapeStage.stage.landscapeTextures.landscapeShareTask.spriteTree
        val dob = checkNotNull(theme).findDob("YoBalloon") as DisplayContainer
        balloonFactory.applyToContainer(dob)
        val balloon = BalloonActor(this, dob)
        balloonCount++
        balloon.onDisposed.add(balloonDisposeListener)
        balloon.projector = projector
        balloon.autodispose = true
        balloon.hovering = true
        balloon.followsZ = true
        return balloon
    }

    private fun spawnAt(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.screenX = x
        balloon.screenY = y
        balloon.setScale(vectorScale)
        balloon.worldZ = pickSpawnZ()
        container.addChild(balloon)
        // Only this path updates lastBalloon.
        lastBalloon = balloon
    }

    private fun spawnCentered() {
        spawnAt(bounds.left + bounds.width / 2, bounds.top + bounds.height * RandomSource.nextFloat())
    }

    /**
     * Fiesta balloons start landed, with vy from -15 to -40 times vectorScale, at an x from
     * spawnAnchor and one scaled balloon height below the bounds' bottom.
     */
    private fun spawnFiestaBalloon() {
        val balloon = createBalloon()
        balloon.landed = true
        val scale = vectorScale
        balloon.vy = (-15 - 25 * RandomSource.nextFloat()) * scale
        balloon.worldZ = pickSpawnZ()
        balloon.screenX = spawnAnchor.pickSpawnX()
        balloon.screenY = bounds.top + bounds.height + balloon.height * balloon.dobScale
        container.addChild(balloon)
    }

    private fun startFiesta() {
        if (!hasCustomContainer) return
        // With 6 or more live balloons nothing spawns.
        if (balloonCount > 5) {
            Log2.info("Fiesta skipped because there are more than 5 balloons")
            return
        }

        val v = 12
        for (i in 0 until v) {
            spawnFiestaBalloon()
        }
    }

    private val balloonDisposeListener = object : EventListener<ActorEvent> {
        override fun onEvent(e: ActorEvent) {
            val balloon = e.actor
            // Unsubscribing first keeps each disposed balloon lowering the count once.
            balloon.onDisposed.remove(this)
            balloonCount--
        }
    }

    private val viewListener = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(e: rs.lib.mp.event.Event) {
            // Each tick spawns at a side edge, then asks for the next tick.
            spawnBalloon(true)
            scheduleNextSpawn()
        }
    }

    /**
     * Stops the timer whenever spawning is not allowed, and leaves a running timer alone so
     * repeated calls don't reset its delay; otherwise draws 5 to 2700 seconds and converts to
     * milliseconds, e.g. 60 becomes 60000.
     */
    private fun scheduleNextSpawn() {
        if (!isSpawnAllowed()) {
            spawnTimer.stop()
            return
        }
        if (spawnTimer.isRunning()) return
        val delay = (RandomUtil.randomBetween(5f, 45f * 60) * 1000).toLong()
        spawnTimer.setDelay(delay)
        spawnTimer.start()
    }

    override fun doAttach() {

        // vectorScale 2 gives a 2048 by 2048 focal size.
        val v = (1024 * vectorScale).toInt()
        projector.setFocalFromSize(v, v, 500f)
        projector.setDepth(400f)
        projector.setProjectionEnabled(false)
        projector.setViewEnabled(false)

        val sky = view.sky
        // Bounds must exist before trySpawn and scheduleNextSpawn place balloons in them.
        updatePosition()
        trySpawn()
        scheduleNextSpawn()
        sky.onChanged.add((skyListener))

        spawnTimer.onTick.add(viewListener)
    }

    override fun doDetach() {
        view.sky.onChanged.remove(skyListener)
        spawnTimer.onTick.remove(viewListener)
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        // Pausing stops the timer; scheduleNextSpawn then restarts it only if spawning is allowed.
        if (!play) {
            spawnTimer.stop()
        }
        scheduleNextSpawn()
    }

    /**
     * Returns true if "event" has been processed, false otherwise.
     */
    override fun doSpecialEvent(e: String): Boolean {
        // Each known name returns true even when the action spawns nothing, as startFiesta may;
        // unknown names return false.
        when (e) {
            "spawnDebugBalloon" -> {
                spawnCentered()
                return true
            }
            "fiesta" -> {
                startFiesta()
                return true
            }
            "spawnBalloon" -> {
                spawnBalloon(false)
                return true
            }
        }
        return false
    }

    /**
     * The city's name for [setViewX].
     */
    fun setOffset(value: Float) = setViewX(value)

    /**
     * While detached the value is only stored; doAttach's updatePosition applies it later.
     */
    fun setViewX(value: Float) {
        viewX = value
        if (!isAttached) return
        updatePosition()
    }

    /**
     * With fromLeft, x sits half a scaled balloon width left of 0, or that far past bounds.width
     * when wind speed is negative; otherwise x is uniform across the bounds. y is always uniform
     * over the bounds' height.
     */
    fun spawnBalloon(fromLeft: Boolean) {
        val balloon = createBalloon()
        var x: Float
        if (fromLeft) {
            x = 0 - balloon.width * balloon.dobScale / 2
            if (context.windSpeed < 0) {
                x = bounds.width + balloon.width * balloon.dobScale / 2
            }
        } else {
            x = bounds.left + RandomSource.nextFloat() * bounds.width
        }

        spawnAt(x, bounds.top + bounds.height * RandomSource.nextFloat())
    }

    override fun doInit() {
        balloonFactory = SignLighter(context)
    }

    /**
     * Pick Z (distance) of spawned air object
     */
    fun pickSpawnZ(): Float {
        return RandomUtil.randomInRange(spawnRange)
    }

    /**
     * Open so a subclass can change where fiesta balloons start horizontally.
     */
    open class SpawnAnchor(private val host: BalloonsPart) {
        /**
         * Pick initial spawn X (left to right) position
         */
        open fun pickSpawnX(): Float {
            val w = host.bounds.width
            return host.bounds.left + RandomUtil.randomBetween(0f, w)
        }
    }
}
