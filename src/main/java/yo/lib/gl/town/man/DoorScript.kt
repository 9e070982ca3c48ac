/*
 * Walks a man into or out of a house door, chosen by his direction at start: 3 enters, 4 exits.
 * Entering walks him to the door's entry depth, then moves him from the street into the door's
 * display. After a 2000 ms ENTERING phase he is removed and exited is called. Exiting holds him
 * still in the door for about 100 ms, then places him on the street at the entry point and walks
 * him to z2. The location is marked busy from start to finish so other scripts wait.
 */
package yo.lib.gl.town.man

import dragonBones.Armature

import random.RandomSource

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.script.Script

import app.common.DebugFlags
import app.common.Log2

import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.street.DoorLocation

class DoorScript(man: Man, private val location: DoorLocation): ManScript(man) {
    private var walkScript: ManVerticalWalkScript? = null
    val door: TownDoor = location.door
    private var enteringTimer = 0f
    private var exitingTimer = 0f
    /**
     * When not -1, this replaces the man's direction at start.
     */
    var direction = -1
    private var armature: Armature? = null
    private val tempPoint = PointF2()
    var state = 0
        private set
    /**
     * z1 is the entry depth computed when entering. z2 is the street depth reached when exiting
     * and stays NaN unless the caller sets it.
     */
    var z1 = Float.NaN
    @JvmField
    var z2 = Float.NaN

    override fun doStart() {
        if (man.streetLife.haveActor(man)) {
            Log2.info("man entering door, man=" + man.name)
        }
        if (direction != -1) {
            man.direction = direction
        }
        // With a detached door the start throws under DebugFlags and otherwise returns before
        // marking anything busy.
        if (!door.isAttached) {
            val s = "door is not attached, man.disposed=" + man.isDisposed + ", house.attached=" + door.house.isAttached
            if (DebugFlags.enabled) throw IllegalStateException(s) else return
        }
        // While in the doorway the man counts as a big threat and can't be dragged up; doFinish
        // restores both unless the script was cancelled.
        man.setBigThreat(true)
        man.canDragUp = false
        door.isOpened = true
        location.isBusy = true

        man.body.setAnimationName("walk")
        if (man.direction == 3) {
            man.isOutside = true
            val projector = man.projector ?: throw IllegalStateException("Required value was null.")
            z1 = projector.computeDepth(door.enterScreenPoint.y)
            val script = ManVerticalWalkScript(man)
            walkScript = script
            script.checkTargetOnTick = true
            script.targetX = man.worldX
            script.targetZ = projector.computeDepth(door.enterScreenPoint.y)
            state = WALK
            script.onFinishSignal.add(onWalkFinish)
            runSubScript(script)
        } else if (man.direction == 4) {
            armature = man.body.selectArmature("Front")
            exitingTimer = 0f
            state = IDLE_EXIT
            man.isOutside = false
            man.body.stopAnimation()
            man.body.isPlay = false
        }
        man.updateZSpeed()
    }

    /**
     * isBusy is cleared even on cancel, but everything after the cancel check is skipped then.
     */
    override fun doFinish() {
        if (!location.isBusy) {
            Log2.error("DoorScript.doStart(), the door is NOT busy")
        }
        location.isBusy = false
        if (isCancelled) {
            return
        }
        man.setBigThreat(false)
        man.canDragUp = true
        if (door.isOpened && man.isDisposed) {
            door.isOpened = false
        }
        if (state == ENTERED) {
            man.exited()
        }
    }

    /**
     * Shared by both walks. Entering sets worldZ to z1 + 2 and converts the man's position into
     * the door clip's coordinates, so he keeps his place when moved from the street to the door.
     * Exiting lands on z2, stops and finishes.
     */
    private val onWalkFinish = object: EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            val script: ManVerticalWalkScript = walkScript ?: throw IllegalStateException("Required value was null.")
            script.onFinishSignal.remove(this)
            if (script.isCancelled) return
            if (man.direction == 3) {
                man.worldZ = z1 + 2
                state = ENTERING
                man.isOutside = false
                enteringTimer = 0f
                val point = tempPoint
                val globalPoint = man.localToGlobal(point)
                val localPoint = door.currentMc.globalToLocal(globalPoint, globalPoint)
                man.setDobX(localPoint.x)
                man.setDobY(localPoint.y)
                if (man.streetLife.isChild(man)) {
                    man.streetLife.removeActor(man)
                }
                door.addActor(man)
                door.isOpened = false
            } else {
                man.worldZ = z2
                state = EXITED
                man.body.stopAnimation()
                man.isOutside = true
                door.isOpened = false
                finish()
            }
        }
    }

    override fun doTick(step: Long) {
        if (door.isDisposed) {
            Log2.error("DoorScript.doTick(), the door is already disposed")
            return
        }
        // After more than 2000 ms of ticks the man leaves the door display and the script finishes
        // as ENTERED.
        if (state == ENTERING) {
            enteringTimer += step
            if (enteringTimer > 2000) {
                state = ENTERED
                door.removeActor(man)
                finish()
            }
        }
        if (state == IDLE_EXIT) {
            exitingTimer += step
            if (exitingTimer > 100) {
                state = WALK
                man.isOutside = true
                door.removeActor(man)
                man.streetLife.addActor(man)
                man.worldZ = (man.projector ?: throw IllegalStateException("Required value was null.")).computeDepth(door.enterScreenPoint.y)
                // Random offset across the door: x = enter.x + 2·radius·(0.5 − r), so radius 10
                // and r = 0.25 gives enter.x + 5.
                man.screenX = (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5 - RandomSource.nextFloat())).toFloat()
                man.screenY = door.enterScreenPoint.y
                man.direction = 4
                val script = ManVerticalWalkScript(man)
                walkScript = script
                script.checkTargetOnTick = true
                script.targetX = man.worldX
                script.targetZ = z2
                script.onFinishSignal.add(onWalkFinish)
                runSubScript(script)
            }
        }
    }

    /**
     * The body animates only while walking or entering, and never while the script is paused.
     */
    override fun doPlay(value: Boolean) {
        if (man.isDisposed) {
            return
        }
        man.body.isPlay = if (value) state == WALK || state == ENTERING else false
    }

    companion object {
        const val WALK = 2
        const val ENTERING = 3
        const val ENTERED = 4
        const val IDLE_EXIT = 5
        const val EXITED = 6
    }
}
