/*
 * Routes pointer events to display objects. handleEvent finds the deepest visible, enabled object
 * under the point and climbs to its nearest interactive ancestor, or the stage if there is none.
 * For event types 0 and 5 it captures that object in currentTarget, so later events go there until
 * a type 1 event clears the capture. dispatchToTarget tracks drag distance, announces the event on
 * interactionEvents, then passes it up through interactive ancestors.
 */
package rs.lib.mp.pixi

import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import kotlin.math.abs

class InteractionManager {

    /**
     * Captured receiver of later events; it is swapped for the stage if it has left the stage.
     */
    private var currentTarget: DisplayObject? = null

    private val stage: Stage

    constructor(stage: Stage) {
        this.stage = stage
    }

    val interactionEvents = Signal<Event>()

    /**
     * Point of the last down event, cleared on release; dragX and dragY latch once movement on
     * that axis passes the touch slop.
     */
    private var dragStart: PointF2? = null
    private var dragX = false
    private var dragY = false

    private fun hitTestChild(target: DisplayObject, x: Float, y: Float, inclusive: Boolean): DisplayObject? {
        if (!target.isVisible) return null
        if (!target.isEnabled) return null
        if (target is DisplayContainer) {
            for (i in target.children.size - 1 downTo 0) {
                val child = target.getChildAt(i)
                // Children of an interactive container other than the stage are tested
                // inclusively, so a non-interactive TextureSprite inside one can still be hit.
                // Later children are checked first, and the first hit wins.
                val found = hitTestChild(child, x, y, target.isInteractive && target !== stage || inclusive)
                if (found != null) {
                    return found
                }
            }
        }
        if (!target.isInteractive && (!inclusive || target !is TextureSprite)) {
            return null
        }
        return if (!hitTest(target, x, y)) null else target
    }

    fun pickTarget(x: Float, y: Float): DisplayObject? {
        return hitTestChild(stage, x, y, false)
    }

    /**
     * True when the point hits the object or any visible descendant; used to refresh hit state
     * while bubbling.
     */
    private fun isHitAt(target: DisplayObject?, x: Float, y: Float): Boolean {
        if (target == null || !target.isVisible) return false
        if (hitTest(target, x, y)) return true
        if (target !is DisplayContainer) return false
        return target.children.any { isHitAt(it, x, y) }
    }

    private fun pickInteractive(x: Float, y: Float): DisplayObject {
        return generateSequence(pickTarget(x, y)) { it.parent }
            .firstOrNull(DisplayObject::isInteractive)
            ?: stage
    }

    // Maps the point into the object's local space by inverting its world transform.
    private fun hitTest(target: DisplayObject, x: Float, y: Float): Boolean {
        if(!target.wantHitTest()) return false
        val m = target.worldTransform
        val a = m[0]
        val b = m[3]
        val c = m[1]
        val d = m[4]
        val tx = m[2]
        val ty = m[5]

        // Example: scale 2 with tx 10 gives a = d = 2 and norm = 0.25, so world x 30 maps to local
        // 0.5 * 30 - 5 = 10.
        val norm = 1f / (a * d + c * -b)
        return target.hitTest(
            (d * norm * x - c * norm * y + (c * ty - d * tx) * norm),
            (a * norm * y - b * norm * x + (-ty * a + tx * b) * norm)
        )
    }

    fun handleEvent(rsEvent: PixiEvent, timestamp: Long) {
        val type = rsEvent.getType2()
        val picked = pickInteractive(rsEvent.getX(), rsEvent.getY())
        // For types other than 0 and 5, a captured target takes the event even after the point has
        // moved off it.
        if (type != 0 && type != 5) {
            val previous = currentTarget
            if (previous != null && !previous.isOnStage) {
                currentTarget = stage
            }
            val target = currentTarget
            if (target != null) {
                rsEvent.currentTarget = target
                dispatchToTarget(target, rsEvent)
                if (type == 1 || type == 3 || type == 6) {
                    if (type == 1) {
                        currentTarget = null
                    }
                }
                return
            }
        }
        if (type == 0 || type == 5) {
            currentTarget = picked
            picked.setHit(true)
        }
        val current = currentTarget
        // With no capture, the event is dispatched only when the stage itself was picked, that is
        // when nothing interactive lies under the point.
        if (current == null && picked !== stage) {
            return
        }
        dispatchToTarget(current ?: picked, rsEvent)
    }

    private fun dispatchToTarget(target: DisplayObject?, event: PixiEvent) {
        if (event.isDownEvent()) {
            val start = PointF2(event.getX(), event.getY())
            dragStart = start
            event.setOwner(start)
            dragX = false
            dragY = false
        }
        else {
            val start = dragStart
            if (start != null) {
                val dx = event.getX() - start.x
                val dy = event.getY() - start.y
                if (abs(dx) > Devices.getTouchSlop()) {
                    dragX = true
                }
                // The latched flags are copied into the event's stop flags on every later move, so
                // once past the slop they stay set until the next down event.
                event.setPropagationStopped(dragX)
                if (abs(dy) > Devices.getTouchSlop()) {
                    dragY = true
                }
                event.setImmediatelyStopped(dragY)
            }
        }
        event.currentTarget = target
        interactionEvents.dispatch(event)
        var item = target
        while (item != null) {
            if (item.isInteractive) {
                // Each interactive handler must set bubbles back to true for the event to reach
                // the next interactive ancestor; non-interactive ancestors are skipped.
                event.bubbles = false
                event.currentTarget = item
                item.setHit(isHitAt(item, event.getX(), event.getY()))
                item.motion(event)
                if (!event.bubbles) break
            }
            item = item.parent
        }

        if (event.isReleaseEvent()) {
            dragStart = null
        }
    }
}
