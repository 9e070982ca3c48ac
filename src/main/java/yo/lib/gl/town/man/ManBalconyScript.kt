/*
 * Walks a man in profile to endX, has him stand for a random time, then walks him back to startX
 * and reports his exit. Each phase is a sub-script, either a WalkBehavior or a TimerScript. The
 * state field moves through ENTERING, WATCHING and EXITING, and onWalkFinish uses it to tell the
 * outbound walk from the return walk.
 */
package yo.lib.gl.town.man

import random.RandomSource

import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript

import yo.lib.gl.creature.WalkBehavior

class ManBalconyScript(man: Man) : ManScript(man) {
  var startX: Int = 0
  var endX: Int = 0
  private var waitScript: TimerScript? = null
  private var state = ENTERING

  private val onWalkFinish: EventListener<Script.ScriptEvent> = object : EventListener<Script.ScriptEvent> {
    override fun onEvent(value: Script.ScriptEvent?) {
      val event = value as Script.ScriptEvent
      val walk = event.script
      walk.onFinishSignal.remove(this)
      // A cancelled walk ends the sequence without moving to the next phase.
      if (walk.isCancelled) return
      if (state == ENTERING) {
        state = WATCHING
        val minPeriod = 1000
        // The period usually falls between 1000 and 11000 ms; with a 1% chance it falls between
        // 10000 and 110000 ms instead.
        var period = minPeriod + 10 * minPeriod * RandomSource.random.nextFloat()
        if (RandomSource.random.nextFloat() < 0.01) {
          period = 10000 + 100 * minPeriod * RandomSource.random.nextFloat()
        }
        val waitScript = TimerScript(period.toLong())
        waitScript.onFinishSignal.add(onWaitFinish)
        runSubScript(waitScript)
        this@ManBalconyScript.waitScript = waitScript
      } else if (state == EXITING) {
        finish()
      }
    }
  }

  private val onWaitFinish = object : EventListener<Script.ScriptEvent> {
    override fun onEvent(value: Script.ScriptEvent?) {
      val event = value as Script.ScriptEvent
      val e = event.script
      if (e.isCancelled) return
      state = EXITING
      val waitScript = checkNotNull(this@ManBalconyScript.waitScript)
      waitScript.onFinishSignal.remove(this)
      this@ManBalconyScript.waitScript = null

      val walk = WalkBehavior(man)
      walk.targetX = startX.toFloat()
      walk.checkTargetOnTick = true
      walk.onFinishSignal.add(onWalkFinish)
      runSubScript(walk)
    }
  }

  override fun doStart() {
    man.body.selectArmature("Profile")
    man.direction = 1
    state = ENTERING
    val walk = WalkBehavior(man)
    walk.targetX = endX.toFloat()
    walk.checkTargetOnTick = true
    walk.onFinishSignal.add(onWalkFinish)
    runSubScript(walk)
  }

  override fun doFinish() {
    // man.exited is only called when the script finishes normally, not when it is cancelled.
    if (isCancelled) return
    man.exited()
  }

  companion object {

    private const val ENTERING = 1
    private const val WATCHING = 2
    private const val EXITING = 3
  }
}
