/*
 * Picks the fisherman's random activities and runs them one after another. Each finished
 * sub-script calls startRandomAction again through subScriptListener, so the chain never stops on
 * its own. A skin season is chosen once per instance and read by the scenes. startIdleScript can
 * insert a stick throw only while the current delay window is still open.
 */
package animals

import app.common.App
import app.random.UniqueRandom
import creature.WalkingCreatureActor
import kotlin.random.Random
import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.script.Script

class FishermanScript(private val skelCreature: WalkingCreatureActor) : DragScript(skelCreature) {

    private val container: DisplayContainer = (skelCreature.landscapeView.landscape as SummerLandscape).life.container
    private val holidaySeason: Boolean = skelCreature.context.holidayInfo.isHoliday()
    /**
     * Scenes that use the chicken are ruled out during holidays, even when a chicken is present.
     */
    private val hasChicken: Boolean = container.getChildByNameOrNull("chicken") != null && !holidaySeason

    private val coinRandom = UniqueRandom(1)
    private val variantRandom = UniqueRandom(1)
    private val animationRandom = UniqueRandom(2)

    private var nextDelay = 0
    private var lastActionTime: Long = 0
    private val random = Random(App.getTimeMillis())

    private val seasons = listOf("holiday", "normal")
    val season = seasons.random(Random)

    /**
     * The skin the scenes dress the fisherman in when they end: the [season] picked for him.
     */
    val skinName: String
        get() = season

    override fun doStart() {
        startRandomAction()
        super.doStart()
    }

    fun startRandomAction() {
        lastActionTime = App.getTimeMillis()
        // A delay of 20000 to 39999 ms, handed to whichever scene is chosen; it also sets how long
        // isWaiting stays true.
        nextDelay = random.nextInt(20000, 40000)
        // One draw in three goes to a workout or fishing, split between them by coinRandom. The
        // other two in three go to a mini scene.
        val script = if (random.nextInt(3) == 0) {
            val heads = coinRandom.next(2) == 0
            if (heads) {
                FitnessWorkoutScene(this, skelCreature, variantRandom.next(3)).also {
                    it.setTrackOffset(nextDelay)
                }
            } else {
                FishingScript(this, skelCreature).also { it.setFishCount(nextDelay) }
            }
        } else {
            var variant = animationRandom.next(7)
            // variant 6 needs the chicken, pick another one when it is missing
            if (variant == 6 && hasChicken == false) {
                while (variant==6) {
                    variant = animationRandom.next(7)
                }
            }
            MiniSceneScene(this, skelCreature, variant).also { it.setSceneParam(nextDelay) }
        }
        runSubScript(script, subScriptListener)
    }

    fun startIdleScript() {
        if (!isWaiting()) return
        lastActionTime = App.getTimeMillis()
        // Zeroing the delay makes isWaiting false until the next startRandomAction, so a second
        // call in a row does nothing.
        nextDelay = 0
        val script = StickThrowScript(this, skelCreature)
        runSubScript(script, subScriptListener)
    }

    private fun isWaiting() = App.getTimeMillis() - lastActionTime < nextDelay

    private val subScriptListener = Script.OnFinishCallback { startRandomAction() }
}
