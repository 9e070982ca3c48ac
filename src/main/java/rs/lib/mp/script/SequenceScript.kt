/*
 * Runs queued child scripts one after another, each after an optional delay. Entries are removed
 * from the queue as they are taken, so a finished sequence is empty until children are added
 * again. A child's finish moves to the next entry, and an empty queue finishes the sequence. A
 * child that ends cancelled cancels the whole sequence. Delays run on a lazily created DelayTimer
 * that pause, resume and finish also control.
 */
package rs.lib.mp.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.sound.DelayTimer

class SequenceScript : Script() {
    private val children = ArrayList<ChildEntry>()
    private var currentScript: Script? = null
    private var delayTimer: DelayTimer? = null

    private val tickerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // The listener removes itself before starting the child, so later ticks of the reused
            // timer do not start it again.
            checkNotNull(delayTimer).onTick.removeListener(this)
            startCurrentChild()
        }
    }

    private val finishListener = object : EventListener<ScriptEvent> {
        override fun onEvent(event: ScriptEvent) {
            // The listener is detached and currentScript cleared first, so this sequence's
            // doCancel does not cancel the child a second time.
            if (event.script.isCancelled) {
                currentScript?.onFinishSignal?.removeListener(this)
                currentScript = null
                cancel()
                return
            }
            // A finish that arrives after the sequence stopped does not advance the queue.
            if (!this@SequenceScript.isRunning) return
            advanceToNextChild()
        }
    }

    val childCount: Int
        get() = children.size

    fun add(script: Script?, delay: Long = 0) {
        val entry = ChildEntry(script, delay)
        children.add(entry)
    }

    private fun startCurrentChild() {
        val script = checkNotNull(currentScript)
        // The child starts with the sequence's current play state, so a paused sequence starts it
        // paused.
        script.isPlay = isPlay
        script.onFinishSignal.addListener(finishListener)
        script.start()
    }

    private fun advanceToNextChild() {
        // A sequence started with no children finishes during its own start.
        if (children.size == 0) {
            finish()
            return
        }
        val entry = children.removeAt(0)
        currentScript = entry.script
        val delay = entry.delay
        // With add(a) and add(b, 500), a starts at once; when a finishes, the timer is set to 500
        // and b starts when it fires.
        if (delay == 0L) {
            startCurrentChild()
            return
        }
        var timer = delayTimer
        if (timer == null) {
            timer = DelayTimer(1000, 1)
            delayTimer = timer
        }
        timer.onTick.addListener(tickerListener)
        timer.setDelay(delay)
        timer.start()
        timer.reset()
    }

    override fun doCancel() {
        val script = currentScript ?: return
        script.onFinishSignal.removeListener(finishListener)
        currentScript = null
        script.cancel()
    }

    /**
     * The timer is disposed and dropped; a later delayed entry would create a new one.
     */
    override fun doFinish() {
        delayTimer?.let {
            it.dispose()
            it.onTick.removeListener(tickerListener)
        }
        delayTimer = null
    }

    override fun doPlay(value: Boolean) {
        val timer = this.delayTimer
        if (timer != null) {
            // Pausing holds both the pending delay and the current child; resuming releases both.
            timer.setEnabled(value)
        }
        val script = currentScript
        if (script != null) script.isPlay = value
    }

    override fun doStart() {
        advanceToNextChild()
    }

    private class ChildEntry(val script: Script?, val delay: Long)

}
