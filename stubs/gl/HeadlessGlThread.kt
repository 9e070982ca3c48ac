/*
 * Stand-in for the GL thread of a GLSurfaceView (GlEventQueue): the thread that creates it is the
 * "GL thread", and what is posted to it runs in the renderer's next frame (processCallbacks).
 */
package stubs.gl

import app.common.Task2
import looper.EventLoop

class HeadlessGlThread : EventLoop() {
    override fun queueRunnable(runnable: Task2) {
        postDelayed({ runnable.run() }, 0)
    }

    override fun queueCallback(lambda: () -> Unit) {
        postDelayed(lambda, 0)
    }
}
