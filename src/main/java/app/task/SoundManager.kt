package app.task

import app.common.App
import app.sound.DelayedTask
import app.state.Devices
import rs.lib.mp.event.Signal

open class SoundManager(
    val assetsPath: String
) {
    /** The Android app's form: the sounds come from its assets, under assetsPath. */
    constructor(context: android.content.Context, assetsPath: String) : this(assetsPath)

    @JvmField
    var changeEvent = Signal<Any?>(true)

    private var volume = 1f

    fun getVolume(): Float {
        return this.volume
    }

    fun setVolume(value: Float) {
        if (this.volume == value) {
            return
        }

        this.volume = value
        // Listeners hear only real changes. Setting the same volume dispatches nothing.
        this.changeEvent.dispatch(null)
    }

    fun reset() {}

    /**
     * The delayed tasks waiting on the GL thread, each with the call that runs it when due.
     */
    private val tasks = HashMap<DelayedTask, () -> Unit>()

    /**
     * Runs [task] on the GL thread once its delay has passed, unless [removeTask] takes it first.
     */
    fun addTask(task: DelayedTask) {
        val run = { if (tasks.remove(task) != null) task.run(false) }
        tasks[task] = run
        checkNotNull(App.glThreadController).postDelayed(run, task.delay)
    }

    /**
     * Takes back a task that is still waiting; it runs at once as cancelled.
     */
    fun removeTask(task: DelayedTask) {
        if (tasks.remove(task) == null) return
        task.run(true)
    }

    /** The window is gone: nobody listens to its volume any more. */
    fun dispose() {
        changeEvent.removeAll()
    }

    companion object {
        /**
         * Worked out once, on first access. It is 2 on tablets and 1 otherwise.
         */
        val scaleLazy: Float by lazy {
            if (Devices.isTablet()) 2f else 1f
        }
    }

}
