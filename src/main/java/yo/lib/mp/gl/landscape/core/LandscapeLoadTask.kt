package yo.lib.mp.gl.landscape.core

import observable.LandscapeContext
import app.common.App
import rs.lib.mp.task.CompositeTask

/**
 * Loads one landscape by id; the result is set in landscape and must not be read before the task
 * finishes.
 */
open class LandscapeLoadTask(
    @JvmField protected var context: LandscapeContext,
    @JvmField var landscapeId: String
) : CompositeTask() {

    /**
     * The loaded landscape
     */
    lateinit var landscape: Landscape

    /**
     * False when the load failed before the landscape was made.
     */
    val isLandscapeCreated: Boolean
        get() = this::landscape.isInitialized

    /**
     * When the load started, for the load time in the log.
     */
    protected var startMs = 0L

    override fun doStart() {
        startMs = App.timeMs()
        super.doStart()
    }
}
