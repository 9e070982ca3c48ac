/*
 * On launch, starts the surface controller on the GL thread and finishes the guide when that
 * controller reports it has finished. A companion reference reports a second live instance through
 * the crash reporter and is cleared on dispose.
 */
package tutorial

import app.common.AppContext
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class TimerGuide(host: GuideHost) : AbstractGuide(host) {
    private val surfaceFinishListener: EventListener<Event?> = object : EventListener<Event?> {
        // Ignores the event if started is set. Otherwise it detaches itself and finishes on the
        // main thread, checking finished and started again there because they may change before
        // the post runs.
        override fun onEvent(e: Event?) {
            if (started) {
                return
            }
            win.getSurfaceController().onFinish.remove(this)
            AppContext.mainThread.post {
                if (finished) {
                    return@post
                }
                if (started) {
                    return@post
                }
                finish()
            }
        }
    }

    init {
        if (ourInstance != null) CrashReporter.report(IllegalStateException("ourInstance is not null"))
        ourInstance = this
    }

    override fun onDispose() {
        super.onDispose()
        ourInstance = null
    }

    override fun onLaunch() {
        win.glThreadController.post {
            if (started) {
                return@post
            }
            val controller = win.getSurfaceController()
            controller.onFinish.add(surfaceFinishListener)
            controller.start()
        }
    }

    companion object {
        private var ourInstance: TimerGuide? = null
    }
}
