/*
 * Once the inherited countdown fires, starts a plants tutorial task on the GL thread and finishes
 * this guide when the task reports it is done. One live instance is expected at a time. The
 * companion reference is set on creation, reported if it is already set, and cleared on dispose.
 */
package tutorial

import app.common.AppContext
import app.diagnostics.CrashReporter
import rs.lib.mp.event.EventListener

class HomeTutorialGuide(host: GuideHost) : AbstractGuide(host) {
    init {
        if (ourInstance != null) {
            CrashReporter.report(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    private var guide: PlantsTask? = null
    /**
     * Passed to the plants task through setProgress when the task is launched.
     */
    var progress = 0
    /**
     * Finishes on the main thread, skipping the finish if the guide has already finished or
     * started is set by then.
     */
    private val finishListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val currentGuide = checkNotNull(guide)
            currentGuide.finishedEvent.remove(this)
            AppContext.mainThread.post {
                if (finished) return@post
                if (started) return@post
                finish()
            }
        }
    }

    override fun onLaunch() {
        val win = this.win
        win.glThreadController.post {
            if (started) return@post
            val guide = win.getPlantsController()
            this.guide = guide
            guide.setProgress(progress)
            guide.onFinish.add(finishListener)
            guide.start()
        }
    }

    override fun onDispose() {
        super.onDispose()
        // The task is disposed on the GL thread, where it was created and started.
        win.glThreadController.post {
            guide?.dispose()
            guide = null
        }

        ourInstance = null
    }

    companion object {
        private var ourInstance: HomeTutorialGuide? = null
    }
}
