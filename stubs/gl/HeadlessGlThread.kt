/*
 * Stand-in for the GL thread of a GLSurfaceView (GlEventQueue): the thread that creates it is the
 * "GL thread"; what any thread posts to it runs there in the renderer's next frame
 * (processCallbacks), as GLSurfaceView.queueEvent would run it.
 */
package stubs.gl

import app.common.Task2
import looper.EventLoop
import java.util.concurrent.ConcurrentLinkedQueue

class HeadlessGlThread : EventLoop() {
    private val queue = ConcurrentLinkedQueue<() -> Unit>()

    override fun queueRunnable(runnable: Task2) {
        queue.add { runnable.run() }
    }

    override fun queueCallback(lambda: () -> Unit) {
        queue.add(lambda)
    }

    override fun processCallbacks() {
        while (true) {
            val lambda = queue.poll() ?: break
            lambda()
        }
        super.processCallbacks()
    }
}
