/*
 * Drives a man on a reserved bench seat through countdown timers advanced in doTick, where -1
 * marks an idle timer. doStart marks the seat occupied and either sits at once or stands briefly
 * first; sitting arms a stay timeout, periodic posture changes and, when bench conditions are bad,
 * an early-leave timer. Either leave timer or a tap stands the man up, and after the exit stand
 * delay the script finishes, calling the bench's exit handler unless cancelled and releasing the
 * seat.
 */
package yo.lib.gl.town.bench

import random.RandomSource
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import app.common.IntRange
import app.random.RandomUtil
import yo.lib.gl.town.man.ManScript

/**
 * The seat must already be reserved; checkNotNull throws if it has no man.
 */
class ManBenchScript(private val bench: BenchPart, private val seat: BenchSeat) : ManScript(checkNotNull(seat.man)) {
    private var isExitPending = false

    /**
     * Call sit() instead of stand() for the script start.
     */
    var startSitting = false

    /**
     * Countdown time before man sits down
     */
    private var standTimer: Long = -1
    private var timeoutTimer: Long = -1
    private var enoughTimer: Long = -1
    private var changePostureTimer: Long = -1
    private var exitStandTimer = -1f
    /**
     * Re-checks bench conditions when the delta covers everything or the sky.
     */
    private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.sky) {
            updateEnough()
        }
    }

    private fun changePosture() {
        val manBody = man.manBody
        if (!manBody.newspaper) {
            manBody.randomiseSitPosture(false)
        }
    }

    override fun doFinish() {
        man.canDragUp = true
        man.context.onChange.removeListener(onLandscapeContextChange)
        // A cancelled script still releases the seat but skips the exit handler.
        if (!isCancelled) {
            bench.exitHandler?.onExit(seat, man)
        }
        bench.releaseSeat(seat)
    }

    override fun doStart() {
        seat.occupied = true
        man.context.onChange.addListener(onLandscapeContextChange)
        if (startSitting) {
            sit()
        } else {
            stand()
        }
        val streetLife = man.streetLife
        // Adds the man to street life only when absent, so the actor is never added twice.
        if (!streetLife.haveActor(man)) {
            streetLife.addActor(man)
        }
    }

    private fun requestExit() {
        isExitPending = true
    }

    override fun doTap(e: PixiEvent) {
        requestStandExit()
    }

    private fun requestStandExit() {
        // Clearing the posture timer stops doTick from reshuffling the pose while the man stands
        // to leave; worldY returns to 0 from the seat height set in sit().
        if (changePostureTimer != -1L) {
            changePostureTimer = -1
        }
        man.worldY = 0f
        man.manBody.selectArmature("Front")
        // EXIT_STAND_RANGE has both bounds at 200, and the exit countdown is drawn from it.
        exitStandTimer = RandomUtil.randomInt(EXIT_STAND_RANGE).toFloat()
    }

    override fun doTick(dt: Long) {
        if (standTimer != -1L) {
            standTimer -= dt
            if (standTimer < 0) {
                standTimer = -1
                sit()
            }
        }
        if (timeoutTimer != -1L) {
            timeoutTimer -= dt
            if (timeoutTimer < 0) {
                timeoutTimer = -1
                requestStandExit()
            }
        }
        if (enoughTimer != -1L) {
            enoughTimer -= dt
            if (enoughTimer < 0) {
                enoughTimer = -1
                requestStandExit()
            }
        }
        if (this.exitStandTimer != -1f) {
            this.exitStandTimer -= dt.toFloat()
            if (this.exitStandTimer < 0) {
                this.exitStandTimer = -1f
                requestExit()
            }
        }
        // The posture timer re-arms with a fresh random delay each time it fires, until
        // requestStandExit clears it.
        if (changePostureTimer != -1L) {
            changePostureTimer -= dt
            if (changePostureTimer < 0) {
                changePostureTimer = RandomUtil.randomInt(CHANGE_POSTURE_RANGE).toLong()
                changePosture()
            }
        }
        // Finish runs only after every timer in this tick has been processed.
        if (isExitPending) {
            isExitPending = false
            finish()
        }
    }

    private fun sit() {
        man.canDragUp = false
        man.manBody.randomiseSitPosture(RandomSource.random.nextFloat() < .5f)
        man.worldX = seat.x
        val projector = checkNotNull(man.projector)
        // The bench's seat screen y is projected to local y at the bench's z, placing the man on
        // the seat line.
        man.worldY = projector.toLocalY(bench.seatScreenY, bench.z)
        man.worldZ = bench.z
        man.direction = 4
        timeoutTimer = RandomUtil.randomInt(TIMEOUT_RANGE).toLong()
        changePostureTimer = RandomUtil.randomInt(CHANGE_POSTURE_RANGE).toLong()
        updateEnough()
    }

    private fun stand() {
        val manBody = man.manBody
        manBody.selectArmature("Front")
        val t = manBody.requireCurrentArmature().animation
        t.gotoAndStop("default")
        // After 250 dt units doTick calls sit().
        standTimer = 250L
    }

    private fun updateEnough() {
        val value = bench.isGoodCondition()
        // Returns early when nothing changes: good condition with no timer, or bad condition with
        // a timer already counting. Good condition cancels a running timer; bad condition with
        // none starts one drawn from ENOUGH_RANGE, bounds 10000 and 60000.
        if (value == (enoughTimer == -1L)) return
        if (value) {
            enoughTimer = -1
            return
        }
        enoughTimer = RandomUtil.randomInt(ENOUGH_RANGE).toLong()
    }

    companion object {
        private val ENOUGH_RANGE = IntRange(10000, 60000)
        private val TIMEOUT_RANGE = IntRange(10000, 60000)
        private val CHANGE_POSTURE_RANGE = IntRange(5000, 20000)
        private val EXIT_STAND_RANGE = IntRange(200, 200)
    }
}
