/*
 * Walks a man into or out of a cafe chair. Entering (direction 3) reserves the chair, walks to its
 * x/z, shows a stopped profile pose for a 500 pause, then places the man at the seat's screen
 * coordinates and hands over to ManCafeScript in doFinish. Exiting (direction 4) starts at the
 * chair, pauses 500, walks to the street's z1 and frees the chair when it arrives. doTick drives
 * the pause.
 */
package yo.lib.gl.town.cafe

import app.common.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.man.ManVerticalWalkScript
import yo.lib.gl.town.street.Street

class ManCafeEntranceScript(man: Man, private val location: CafeChairLocation, private val direction: Int) : ManScript(man) {

    private var state = IDLE
    /**
     * A value of -1 means no pause is pending. Otherwise it counts down by dt in doTick.
     */
    private var pauseTimer = -1L
    private lateinit var walkScript: Script

    private val onWalkFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent?) {
            // The listener removes itself so it runs once per walk. A cancelled walk stops here
            // and leaves the chair's busy state unchanged.
            walkScript.onFinishSignal.removeListener(this)
            if (walkScript.isCancelled) return

            if (direction == 3) {
                state = PAUSE
                pauseTimer = 500
                man.body.selectArmature("Profile")
                val armature = man.body.currentArmature ?: throw IllegalStateException("Required value was null.")
                var animation = armature.getAnimation()
                man.body.stopAnimation()
                animation.gotoAndStop("walk")
                man.direction = location.direction
            } else {
                if (!location.isBusy) {
                    Log2.logSevere("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
                }
                // On exit, the chair is freed only after the walk away has finished.
                location.isBusy = false
                man.setBigThreat(false)
                man.canDragUp = true
                finish()
            }
        }
    }

    override fun doStart() {
        if (direction == 3) {
            if (location.isBusy) {
                Log2.logSevere("ManCafeEntranceScript.doStart(), the chair is busy")
            }
            // The chair is reserved before the walk starts, so it already counts as busy while the
            // man is on his way.
            location.isBusy = true
            this.man.setBigThreat(true)
            this.man.streetLocation = location
            this.man.direction = direction
            val script = ManVerticalWalkScript(this.man)
            script.checkTargetOnTick = true
            script.targetX = location.x
            script.targetZ = location.z
            state = WALK
            walkScript = script
            script.onFinishSignal.add(onWalkFinish)
            this.runSubScript(script)
        } else if (direction == 4) {
            // The exit begins at the chair's position, with the man on the ground.
            this.man.worldX = location.x
            this.man.worldY = 0f
            this.man.worldZ = location.z
            this.man.body.selectArmature("Profile")
            val profileArmature = this.man.body.currentArmature ?: throw IllegalStateException("Required value was null.")
            val profileAnimation = profileArmature.getAnimation()
            profileAnimation.gotoAndStop("default")
            state = PAUSE
            pauseTimer = 500
        } else {
            Log2.logSevere("Unexpected man direction")
        }
    }


    private fun onPause() {
        if (direction == 3) {
            val man = this.man
            man.screenX = location.seatX
            man.screenY = location.seatY
            finish()
        } else {
            man.direction = 4
            state = WALK
            val script = ManVerticalWalkScript(man)
            walkScript = script
            script.checkTargetOnTick = true
            script.targetX = location.x
            val road = location.road
            // This cast throws if the chair's road is not a Street.
            script.targetZ = (road as Street).z1
            script.onFinishSignal.add(onWalkFinish)
            this.runSubScript(script)
        }
    }

    override fun doFinish() {
        // A cancelled entrance does not start the sitting script.
        if (isCancelled) return
        if (direction == 3) {
            val script = ManCafeScript(man, location)
            man.runScript(script)
        }
    }

    override fun doTick(dt: Long) {
        if (pauseTimer == -1L) return

        pauseTimer -= dt
        // Example: with 500 left and ticks of 200, the timer goes to 300, then 100, then -100, and
        // onPause runs on the third tick.
        if (pauseTimer < 0) {
            pauseTimer = -1
            onPause()
        }
    }

    companion object {
        const val IDLE = 0
        const val WALK = 1
        const val PAUSE = 2
    }
}
