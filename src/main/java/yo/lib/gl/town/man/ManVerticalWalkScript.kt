/*
 * Walks a man along z to targetZ, moving x linearly toward targetX, using the back or front
 * armature depending on direction. doStart sets the direction, records the start point and listens
 * for the walk loop to end. doTick moves the man each frame. The arrival check runs every tick or
 * once per animation loop, depending on checkTargetOnTick. Arrival snaps worldZ to targetZ and
 * finishes, and doFinish removes the listener.
 */
package yo.lib.gl.town.man

import app.common.Log2
import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class ManVerticalWalkScript(man: Man) : ManScript(man) {

    @JvmField
    var checkTargetOnTick: Boolean = false
    private lateinit var armature: Armature
    private var startZ = Float.NaN
    var targetZ = Float.NaN
    private var startX = Float.NaN
    var targetX = Float.NaN

    /**
     * Runs at each end of the walk cycle; controlPoint may stop the script, so onStep is reached
     * only while it is still running.
     */
    private val onLoopComplete = EventListener<Event> {
        man.controlPoint()
        if (!isRunning) return@EventListener
        onStep()
        if (!isRunning) return@EventListener
    }

    private fun checkTargetZ() {
        if (java.lang.Float.isNaN(targetZ)) {
            Log2.warning("targetZ is Float.NaN")
            return
        }
        // Direction 4 walks toward smaller z, so arrival means passing below targetZ; any other
        // direction checks for passing above it.
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else if (man.worldZ > targetZ) {
            man.worldZ = targetZ
            finish()
        }
    }

    internal fun onStep() {
        if (checkTargetOnTick) return
        checkTargetZ()
    }

    override fun doFinish() {
        armature.removeEventListener("loopComplete", this.onLoopComplete)
    }

    override fun doStart() {
        man.direction = if (targetZ > man.worldZ) 3 else 4
        val to = if (man.direction == 3) "Back" else "Front"
        man.previousMan = null
        man.body.setAnimationName("walk")
        armature = checkNotNull(man.body.selectArmature(to))
        startX = man.worldX
        if (java.lang.Float.isNaN(targetX)) {
            targetX = startX
        }
        startZ = man.worldZ
        man.body.startAnimation()
        man.body.isPlay = isPlay
        armature.addEventListener("loopComplete", onLoopComplete)
    }

    override fun doTick(deltaTime: Long) {
        val creature = this.creature
        // A man that holds on press stays in place while pressed.
        if (creature.toHoldOnPress) {
            if (creature.isPressed) return
        }
        // speed is set in Man.vz
        man.worldZ += man.vz * deltaTime
        // Example: startZ 0, targetZ 10 and worldZ 5 give tz 0.5, so with startX 2 and targetX 6,
        // worldX becomes 4.
        val tz = (man.worldZ - startZ) / (targetZ - startZ)
        man.worldX = startX + (targetX - startX) * tz
        if (checkTargetOnTick) {
            checkTargetZ()
        }
    }

    override fun doPlay(value: Boolean) {
        man.body.isPlay = value
    }
}
