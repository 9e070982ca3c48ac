/*
 * Populates a summer landscape's life container with animated chicken actors and moves them
 * between home and outside. start spawns, about half the time, one rooster and three or four
 * chickens. Each is loaded asynchronously and built on the landscape's thread with a
 * DogPeckScript. A DelayTimer then alternates between a "show" state that sends chickens out and a
 * "hide" state that sends them home at night. updateChickens aligns the chickens with the current
 * day state, and stopTimer detaches the cycle.
 */
package animals

import creature.WalkingCreatureActor as SpineActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator as SpineArmature
import app.text.RegexPattern as NameFilter
import kotlin.random.Random
import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineLoadTask
import app.sound.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapeView

class VillageChickens(val view: LandscapeView) {
    private val container: DisplayContainer
    private val village: SummerLandscape
    private val timer: DelayTimer

    init {
        // The cast throws unless the landscape is a SummerLandscape.
        village = view.landscape as SummerLandscape
        container = village.life.container
        // The first timer event comes after 600 s, that is 10 minutes.
        timer = DelayTimer(600L * 1000)
    }

    /**
     * The name selects the skeleton file, name + ".skel", inside the zip. Only a successful,
     * uncancelled load creates an actor, and a null result throws. The actor is built through
     * threadController.post so display changes run on the landscape's thread.
     */
    private fun loadChickenSpine(name: String, url: String) {
        val task = SpineLoadTask(village.renderer, url, name, arrayOf(name + ".skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val data = task.obj ?: throw IllegalStateException("Required value was null.")
                village.threadController.post {
                    data.isPlaying = true
                    data.defaultMix = 0.1f
                    val spf = SpineArmature(data)
                    spf.setAnimation("walk")
                    val chicken = SpineActor(view, spf)
                    // Every actor, the rooster included, gets this name, so the name queries below
                    // find all of them.
                    chicken.name = "chicken"
                    chicken.setZOrderUpdateEnabled(true)
                    chicken.scale = 0.1f
                    chicken.setInteractive(false)
                    chicken.updateHitRect()
                    chicken.runScript(DogPeckScript(chicken))
                    container.addChild(chicken)
                }
            }
        }
        task.start()
    }

    private val isContextActive: Boolean
        get() {
            val context = village.context
            return context.dayState.isDay()
        }

    /**
     * Clearing the listeners before adding one keeps a single listener across repeated calls. As
     * an example: 10 minutes after start, the "show" event sends out every chicken that is not
     * outside, each after a random 0 to 499, and schedules "hide" 7 minutes later. That event
     * sends them home only at night, then schedules "show" 10 minutes later.
     */
    private fun startChickenCycle() {
        timer.state = "show"
        timer.event.removeAll()
        timer.event.add {
                val isInForeground = this@VillageChickens.village.context.dayState.isDay()

                val chickens = container.queryChildren(NameFilter("chicken"))
                val timerState = timer.state
                if (timerState == "show") {
                    for (item in chickens) {
                        val chicken = item as Dob
                        // Actors without a script are skipped; any other script type makes the
                        // cast throw.
                        if (chicken.script == null) continue
                        val script = chicken.script as DogPeckScript
                        if (!script.isOutside()) {
                            script.goOut(Random.nextInt(500))
                        }
                    }
                    timer.state = "hide"
                    timer.setDelay(7L * 60 * 1000) // long hide
                } else {
                    // In daytime the "hide" state moves nothing, so chickens stay out until a
                    // later event.
                    if (!isInForeground) {
                        // move chickens home
                        for (item in chickens) {
                            val chicken = item as Dob
                            if (chicken.script == null) continue
                            val script = chicken.script as DogPeckScript
                            script.goHome()
                        }
                    }
                    timer.state = "show"
                    timer.setDelay(10L * 60 * 1000) // long show
                }
            }
        timer.start()
    }

    /**
     * By day, chickens at home go out after a random 20000 to 27999. By night, chickens outside go
     * home. A chicken in neither state is left alone.
     */
    fun updateChickens() {
        val chickens = container.queryChildren(NameFilter("chicken"))
        for (item in chickens) {
            val chicken = item as Dob
            if (chicken.script == null) continue
            val script = chicken.script as DogPeckScript
            if (isContextActive) {
                if (script.isAtHome()) {
                    script.goOut(Random.nextInt(20000, 28000))
                }
                continue
            }
            if (script.isOutside()) {
                script.goHome()
            }
        }
    }

    fun start() {
        // nextFloat above 0.5 holds about half the time; when it does not, no chickens spawn, but
        // the timer cycle still starts.
        if (Random.nextFloat() > 0.5) {
            // create rooster
            val root = "rooster"
            loadChickenSpine(root, "assets://landscape/village2/chicken.zip")
            // create chickens
            val N = Random.nextInt(3, 5)
            for (i in 0 until N) {
                loadChickenSpine("chicken", "assets://landscape/village2/chicken.zip")
            }
        }
        startChickenCycle()
    }

    /**
     * Only removes the cycle's listener, so later timer events change nothing until
     * startChickenCycle adds one again.
     */
    fun stopTimer() {
        timer.event.removeAll()
    }
}
