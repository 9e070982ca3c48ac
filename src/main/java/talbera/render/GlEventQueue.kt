package talbera.render

import android.opengl.GLSurfaceView
import app.common.Task2
import looper.EventLoop

/**
 * Event loop backed by GLSurfaceView's GL thread.
 */
class GlEventQueue(private val view: GLSurfaceView) : EventLoop() {
    /**
     * Queue a runnable event to the event loop
     * @param runnable to execute
     */
    override fun queueRunnable(runnable: Task2) {
        // The wrapper runs the task on the GL thread, so GL calls inside it see the view's current
        // context.
        view.queueEvent { runnable.run() }
    }

    /**
     * Queue a simple callback on the GL thread.
     */
    override fun queueCallback(lambda: () -> Unit) {
        // Passed straight through because a Kotlin function type converts to the Runnable that
        // queueEvent takes.
        view.queueEvent(lambda)
    }
}
