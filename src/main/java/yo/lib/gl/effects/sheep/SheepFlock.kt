/*
 * Moves a flock as one pivot rectangle that walks toward random points inside the area outline on
 * every ticker tick, while each Sheep wanders inside that rectangle. populate must run once, after
 * actorFactory, projector and vectorScale are set. It places the rectangle, creates and starts the
 * sheep, picks one black sheep, starts the first flock step and applies light. Landscape light
 * changes recompute one color transform at the rectangle's depth and pass it to every sheep, and
 * dispose disposes the sheep and removes both listeners added in init.
 */
package yo.lib.gl.effects.sheep

import color.ColorTransformUtil
import app.util.FloatMath
import app.gl.Projection2
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.Landscape
import kotlin.math.sqrt

/**
 * Manages single sheep flock
 */
class SheepFlock(
        val landscape: Landscape,
        /**
         * Contains created sheep.
         */
        val container: DisplayContainer,
        /**
         * Area inside which the whole flock travels.
         */
        val area: SheepArea
) {
    /**
     * Individual sheep sprite factory.
     */
    lateinit var actorFactory: ActorFactory

    var projector: Projection2? = null
    private var speed = 0f
    private var stepDx = 0f
    private var stepDy = 0f
    private var stepLength = 0f
    private var stepProgress = 0f
    /**
     * Sprite and pivotRect scale.
     */
    var vectorScale: Float = 1.0f
    private val myColorTransform = ColorTransformUtil.createIdentity()
    private val sheeps = mutableListOf<Sheep>()
    val pivotRect = Rect2()
    private val tempPoint1 = PointF2()
    private val tempRect = Rect2()

    private val targetPoint = PointF2()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            if (!(delta.all || delta.light)) return
            reflectLight()
        }
    }

    private val tick = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Each tick moves pivotRect by the fraction p of the step. For example, dx 30 and dy
            // 40 give a length of 50, and with speed 0.001 and delayTime 16, p is 0.00032, so the
            // step takes about 3125 ticks.
            val step = landscape.context.ticker.delayTime * speed
            val p = step / stepLength
            stepProgress += step
            if (stepProgress > stepLength) {
                onStepFinish()
            }
            else {
                pivotRect.left = pivotRect.left + stepDx * p
                pivotRect.top = pivotRect.top + stepDy * p
            }
        }
    }

    init {
        landscape.context.onChange.add(onLandscapeContextChange)
        landscape.context.ticker.onTick.add(tick)
    }

    private fun onStepFinish() {
        speed = 0f
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun reflectLight() {
        // Light is computed at the depth of the rectangle's vertical center, and bright maps sun
        // elevation over -5..2 onto 0..1.
        val sheepY = pivotRect.top + pivotRect.height / 2
        val sz = checkNotNull(projector).computeDepth(sheepY)
        val lc = landscape.context
        lc.computeColorTransform(myColorTransform, sz)
        val bright = FloatMath.mapRange(lc.sunElevation, -5f, 2f, 0f, 1f)
        for (sheep in sheeps) {
            sheep.updateLight(myColorTransform, bright)
        }
    }

    private fun startNextStep() {
        val x0 = pivotRect.left
        val flockWidth = pivotRect.width
        val y0c = pivotRect.top + pivotRect.height / 2
        val p: PointF2 = randomisePointInsideArea(null)
        targetPoint.x = p.x
        targetPoint.y = p.y
        speed = vectorScale * 0.001f
        // The direction runs from the rectangle's center to the target, while tick shifts left and
        // top, so the whole rectangle translates.
        val dx = targetPoint.x - (x0 + flockWidth / 2)
        stepDx = dx
        val dy = targetPoint.y - y0c
        stepDy = dy
        stepLength = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        stepProgress = 0f
    }

    /**
     * Dispose all managed sprites.
     */
    fun dispose() {
        for (sheep in sheeps) {
            sheep.dispose()
        }
        sheeps.clear()
        landscape.context.onChange.remove(onLandscapeContextChange)
        landscape.context.ticker.onTick.remove(tick)
    }

    /**
     * Populate the flock.
     * @param n The requested number of sheep sprites.
     */
    fun populate(n: Int) {
        // This guards against a second call only when sheep already exist. n must be at least 1,
        // because sheeps[blackSheepIndex] is read below.
        if (sheeps.size != 0) throw Error("Sheep.populate() called for the second time")
        val p: PointF2 = randomisePointInsideArea(null)
        pivotRect.width = 100 * vectorScale
        pivotRect.height = 100 * vectorScale
        pivotRect.left = p.x - pivotRect.width / 2
        pivotRect.top = p.y - pivotRect.height / 2
        var i = 0
        while (i < n) {
            val sheep: Sheep = createActor()
            container.addChild(sheep)
            sheeps.add(sheep)
            // Each sheep starts at a random point in the rectangle, with x taken as screen x and y
            // converted to depth.
            val sp: PointF2 = randomisePointInsideArea(pivotRect)
            sheep.screenX = sp.x
            sheep.worldZ = checkNotNull(sheep.projector).computeDepth(sp.y)
            sheep.updateZOrder()
            sheep.start()
            i++
        }
        // Picks one random index from 0 until size for the dark fur.
        val blackSheepIndex = (sheeps.size * Math.random()).toInt()
        val blackSheep = sheeps[blackSheepIndex]
        blackSheep.furColor = 0x555555
        startNextStep()
        reflectLight()
    }

    /**
     * Pick random point inside the `pivot` rectangle restricted by the area outline.
     * Return center of the area if failed to randomise the point inside the area.
     */
    fun randomisePointInsideArea(rect: Rect2?): PointF2 {
        // With no rect, the search box is the outline bounds scaled by vectorScale.
        val outlineRect = area.outline.bounds
        var r: Rect2
        if (rect == null) {
            // measure the area
            r = tempRect
            checkNotNull(outlineRect)
            r.left = outlineRect.left * vectorScale
            r.top = outlineRect.top * vectorScale
            r.width = outlineRect.width * vectorScale
            r.height = outlineRect.height * vectorScale
        }
        else r = rect
        var ai = 0
        // Tries up to 10 random points, testing containment in unscaled outline coordinates.
        while (ai < 10) {
            tempPoint1.x = (r.left + r.width * Math.random()).toFloat()
            tempPoint1.y = (r.top + r.height * Math.random()).toFloat()
            if (area.outline.contains((tempPoint1.x / vectorScale).toDouble(), (tempPoint1.y / vectorScale).toDouble())) {
                break
            }
            ai++
        }
        // After 10 misses it returns the center of r, which is the passed rect when one is given.
        if (ai == 10) {
            tempPoint1.x = r.left + r.width / 2
            tempPoint1.y = r.top + r.height / 2
        }
        // Returns the shared tempPoint1, so callers copy x and y before the next call.
        return tempPoint1
    }

    /**
     * Requires actorFactory to be set first.
     */
    private fun createActor(): Sheep {
        return actorFactory.create()
    }

    /**
     * Sprite factory.
     */
    interface ActorFactory {
        fun create(): Sheep
    }
}
