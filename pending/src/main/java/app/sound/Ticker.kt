package app.sound

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Runs each scheduled [DelayedTask] once its delay has passed, checking every [periodMs]. While
 * not playing, due tasks wait. A cancelled task is run with true.
 */
class Ticker @JvmOverloads constructor(periodMs: Long = 250L) {
    private val timer = DelayTimer(periodMs)
    private val tasks = ArrayList<DelayedTask>()

    var isPlay = false
        private set

    private val onTick = EventListener<Event> { runDueTasks() }

    init {
        timer.onTick.addListener(onTick)
    }

    fun schedule(task: DelayedTask) {
        task.ms = System.currentTimeMillis() + task.delay
        tasks.add(task)
    }

    fun cancel(task: DelayedTask) {
        if (tasks.remove(task)) task.run(true)
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        if (value) timer.start() else timer.stop()
    }

    fun dispose() {
        setPlay(false)
        timer.onTick.removeListener(onTick)
        timer.dispose()
        for (task in ArrayList(tasks)) {
            cancel(task)
        }
    }

    private fun runDueTasks() {
        val now = System.currentTimeMillis()
        val due = tasks.filter { it.ms <= now }
        if (due.isEmpty()) return
        tasks.removeAll(due)
        for (task in due) {
            task.run(false)
        }
    }
}
