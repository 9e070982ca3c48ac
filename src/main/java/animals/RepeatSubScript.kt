/*
 * Keeps a dog running StickDogBehavior sub-scripts back to back, because the finish callback of
 * each one starts the next with a random mode 0–4 and a step of 25000–34999.
 */
package animals

import app.common.App
import kotlin.random.Random
import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.script.Script
import creature.WalkingCreatureActor

class RepeatSubScript(private val skelCreature: WalkingCreatureActor) : DragScript(skelCreature) {
    private val subScriptListener = Script.OnFinishCallback {
        runNextSubScript()
    }

    fun runNextSubScript() {
        // A new generator is seeded from the clock on each call.
        val random = Random(App.currentTimeMillis())
        val mode = random.nextInt(5) // can be 0, 1, 2, 3, 4
        val script = StickDogBehavior(skelCreature, mode)
        script.setStep(random.nextInt(25000, 35000))
        runSubScript(script, subScriptListener)
    }

    override fun doStart() {
        runNextSubScript()
        super.doStart()
    }

    fun getSubScript(): Script {
        // checkNotNull throws IllegalStateException when no sub-script is running.
        return checkNotNull(subScript)
    }
}
