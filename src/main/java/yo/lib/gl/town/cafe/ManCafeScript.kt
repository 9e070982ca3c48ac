/*
 * Runs a man seated at a cafe chair. doStart binds him to the chair, switches his body to the
 * "Sit" armature and subscribes to cafe open changes, landscape context changes and animation
 * completion, and doFinish removes those bindings. doTick counts down five timers that trigger
 * drink-up, drink-down, toast and exit actions. A drink plays "drinkUp", then schedules
 * "drinkDown", and isDrinking stays true until the "drinkDown" animation completes. The exit waits
 * for that, then hands the man to a ManRouteScript on a randomised route from the chair.
 */
package yo.lib.gl.town.cafe

import dragonBones.Armature
import dragonBones.events.AnimationEvent
import app.common.FloatRange
import app.random.RandomUtil
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManCafeScript(man: Man, private val location: CafeChairLocation? = null) : ManScript(man) {

    /**
     * Set by drinkUp and cleared only when the "drinkDown" animation completes; while true,
     * toasting is refused and the exit is held back.
     */
    private var isDrinking: Boolean = false
    /**
     * Once set by the exit or leaving timer it is not cleared here, so doTick retries exitCafe on
     * every tick until the man is not drinking.
     */
    private var isExitPending: Boolean = false
    private lateinit var sitArmature: Armature

    /**
     * Each timer holds the time left in doTick's elapsedTime units, and -1 means not scheduled.
     */
    private var drinkUpTimer = -1L
    private var drinkDownTimer = -1L
    private var toastTimer = -1L
    private var exitTimer = -1L
    private var leavingTimer = -1L

    private val onCafeOpenChange = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            updateLeaving()
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // Both casts assume this listener only receives landscape context deltas.
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            if (delta.all || delta.sizeChanged) {
                updateLeaving()
            }
        }
    }

    private val onAnimationComplete = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val event = value as AnimationEvent
            if (isDrinking && event.animationName == "drinkDown") {
                isDrinking = false
            }
        }
    }

    private fun canToast(): Boolean {
        val location = this.location
        // A null location or table counts as 0 men, so toasting needs a table with at least two
        // men and no drink in progress.
        return (location?.table?.findMenCount() ?: 0) >= 2 && !isDrinking
    }

    private fun drinkDown() {
        // Resets timeScale before playing and queues the next drink-up, which closes the drink
        // cycle.
        val animation = man.manBody.requireCurrentArmature().animation
        animation.timeScale = 1f
        animation.gotoAndPlay("drinkDown")
        scheduleDrinkUp()
    }

    private fun drinkUp() {
        // A drink-up that fires mid-drink is not queued; it is pushed back by a fresh random
        // delay.
        if(isDrinking) {
            scheduleDrinkUp()
            return
        }
        isDrinking = true
        val animation = man.manBody.requireCurrentArmature().animation
        animation.timeScale = 1f
        animation.gotoAndPlay("drinkUp")
        scheduleDrinkDown()
    }

    private fun exitCafe() {
        // Without a chair location there is no route to build, so tapping or an expired timer does
        // nothing.
        val location = this.location ?: return
        val landscapeController = man.streetLife.menController
        val finish = landscapeController.randomiseRouteFinish(man, location)
        val route = man.streetLife.menController.randomiseRoute(location, finish)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }

    private fun toast() {
        if (!canToast()) return
        // canToast only passes with a non-null location, so checkNotNull cannot fail here.
        val table = checkNotNull(location).table ?: return
        table.requestToast(man)
        drinkUp()
    }

    // Starts the leaving countdown when the cafe is closed or the weather is bad, cancels it otherwise
    private fun updateLeaving() {
        val location = this.location ?: return
        val cafe = checkNotNull(location.cafe)
        val isGoodCafe = cafe.isOpen && cafe.isGoodWeather()
        val haveStartTimer = leavingTimer != -1L
        // Returns when the state already matches: good cafe with no timer, or bad cafe with a
        // countdown running, so repeated bad events do not restart it. Example: the cafe closes
        // (false vs false) and a 2000–10000 countdown starts; it reopens before expiry (true vs
        // true) and the countdown is cancelled.
        if (isGoodCafe != haveStartTimer) return
        if (isGoodCafe) {
            leavingTimer = -1L
        } else {
            leavingTimer = RandomUtil.randomInRange(LEAVING_RANGE).toLong()
        }
    }

    override fun doFinish() {
        location?.man = null
        // sitArmature is lateinit, so doFinish requires doStart to have run first.
        sitArmature.removeEventListener("complete", onAnimationComplete)
        location?.let { checkNotNull(it.cafe).onOpenChange.remove(onCafeOpenChange) }
        man.context.onChange.remove(onLandscapeContextChange)
    }

    override fun doStart() {
        location?.man = man
        man.canDragUp = false
        sitArmature = checkNotNull(man.body.selectArmature("Sit"))
        // Poses the sit armature on the "drinkUp" animation without playing it.
        sitArmature.animation.gotoAndStop("drinkUp")
        sitArmature.addEventListener("complete", onAnimationComplete)
        man.body.isPlay = true
        val streetLife = man.streetLife
        if (!streetLife.haveActor(man)) {
            streetLife.addActor(man)
        }
        // Only a man with a chair location gets a timed exit, drawn from the cafe's stayRange.
        location?.let { exitTimer = RandomUtil.randomInRange(checkNotNull(it.cafe).stayRange).toLong() }
        man.context.onChange.add(onLandscapeContextChange)
        location?.let { checkNotNull(it.cafe).onOpenChange.add(onCafeOpenChange) }
        // Stops the current animation so the man stays still until the first scheduled drink-up
        // fires.
        man.body.requireCurrentArmature().animation.stop()
        scheduleDrinkUp()
        scheduleToast()

    }

    override fun doTap(e: PixiEvent) {
        exitCafe()
    }

    override fun doTick(elapsedTime: Long) {
        // Each block subtracts the elapsed time and fires once the value drops below zero. The
        // timer is reset to -1 before the action, so the action can reschedule it. Example: 300
        // left with 500 elapsed gives -200, then -1 and drinkUp. A value of exactly 0 fires on the
        // next tick.
        drinkUpTimer.let {
            if (it != -1L) {
                drinkUpTimer = it - elapsedTime
                if (drinkUpTimer < 0) {
                    drinkUpTimer = -1L
                    drinkUp()
                }
            }
        }
        drinkDownTimer.let {
            if (it != -1L) {
                drinkDownTimer = it - elapsedTime
                if (drinkDownTimer < 0) {
                    drinkDownTimer = -1L
                    drinkDown()
                }
            }
        }

        toastTimer.let {
            if (it != -1L) {
                toastTimer = it - elapsedTime
                if (toastTimer < 0) {
                    toastTimer = -1L
                    toast()
                    // Rescheduled whether or not the toast happened, so toasting is retried for as
                    // long as the man sits.
                    scheduleToast()
                }
            }
        }
        exitTimer.let {
            if (it != -1L) {
                exitTimer = it - elapsedTime
                if (exitTimer < 0) {
                    exitTimer = -1L
                    isExitPending = true
                }
            }
        }
        leavingTimer.let {
            if (it != -1L) {
                leavingTimer = it - elapsedTime
                if (leavingTimer < 0) {
                    leavingTimer = -1L
                    isExitPending = true
                }
            }
        }
        if (isExitPending) {
            if (!isDrinking) exitCafe()
        }
    }

    /**
     * Drinks without calling table.requestToast, so answering another man's toast does not ask the
     * table again.
     */
    fun requestToast() {
        if(!canToast()) return
        drinkUp()
    }

    private fun scheduleDrinkDown() {
        drinkDownTimer = RandomUtil.randomInRange(DRINK_DOWN_RANGE).toLong()
    }

    private fun scheduleDrinkUp() {
        drinkUpTimer = RandomUtil.randomInRange(DRINK_UP_RANGE).toLong()
    }

    private fun scheduleToast() {
        toastTimer = RandomUtil.randomInRange(TOAST_RANGE).toLong()
    }

    companion object {
        /**
         * Bounds for the random delays, each truncated to Long when drawn.
         */
        private val DRINK_UP_RANGE = FloatRange(5000f, 60000f)
        private val DRINK_DOWN_RANGE = FloatRange(2000f, 4000f)
        private val TOAST_RANGE = FloatRange(5000f, 60000f)
        private val LEAVING_RANGE = FloatRange(2000f, 10000f)
    }
}
