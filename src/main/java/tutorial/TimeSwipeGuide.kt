/*
 * Runs the time-swipe tutorial task after a countdown, or right away if setTutorialSwiped(true)
 * was called before show. The timer tick calls startTutorial, which starts the task controller on
 * the GL thread. If the task finishes incomplete, the guide finishes. If it finishes complete, the
 * guide marks the tutorial complete in options and applies them. That options change reaches
 * optionsListener, which then finishes the running guide. Analytics events mark show and finish.
 */
package tutorial

import app.common.AppContext
import app.sound.DelayTimer
import app.common.Log2
import app.diagnostics.Analytics2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class TimeSwipeGuide internal constructor(host: GuideHost) : GuideBase(host) {
    /**
     * Set from outside through setTutorialSwiped and read only in onShow.
     */
    private var tutorialSwiped = false
    /**
     * Once true, resuming no longer restarts the countdown.
     */
    private var tutorialStarted = false
    /**
     * When non-null, onDispose throws with its stack trace instead of disposing.
     */
    private var lastDisposeException: Exception? = null
    private val homeListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            startTutorial()
        }
    }
    /**
     * Finishes only while the guide is running; the completion write in timeSwipeListener ends the
     * guide through here.
     */
    private val optionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (GeneralOptions.isTutorialComplete && isRunning) {
                finish()
            }
        }
    }
    private var timer: DelayTimer = DelayTimer(5_000L, 1)
    /**
     * Both outcomes are posted to the main thread.
     */
    private val timeSwipeListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val taskController = win.getTaskController()
            Log2.log("onTimeSwipeTutorialFinish(), complete=" + taskController.isComplete)
            if (!taskController.isComplete) {
                AppContext.mainThread.post {
                    finish()
                }
            } else {
                AppContext.mainThread.post {
                    GeneralOptions.isTutorialComplete = true
                    YoModel.options.apply()
                }
            }
        }
    }

    init {
        Log2.log("TimeSwipeGuide()")
        timer.onTick.add(homeListener)
    }

    private fun startTutorial() {
        tutorialStarted = true
        // Throws before posting any task work if the tutorial atlas task is missing.
        if (win.tutorialAtlasTask == null) {
            throw IllegalStateException("win.tutorialAtlasTask is null")
        }
        win.glThreadController.post {
            if (started) {
                return@post
            }
            val taskController = win.getTaskController()
            taskController.onFinish.add(timeSwipeListener)
            taskController.start()
        }
    }

    override fun onDispose() {
        Log2.log("TimeSwipeGuide.onDispose()")
        val exception = lastDisposeException
        if (exception != null) {
            throw RuntimeException(
                """
    second dispose
    lastDisposeException...
    ${Log2.formatStackTrace(exception)}
    """.trimIndent()
            )
        }
        timer.stop()
        timer.onTick.remove(homeListener)
        lastDisposeException = null
    }

    override fun onFinish() {
        Analytics2.logEvent("tutorial_complete", null)
        YoModel.options.onChange.remove(optionsListener)
        timer.stop()
    }

    override fun onShow() {
        Analytics2.logEvent("tutorial_begin", null)
        YoModel.options.onChange.add(optionsListener)
        if (tutorialSwiped) {
            startTutorial()
            return
        }
        // The countdown starts only when the guide is not paused; otherwise onResume starts it.
        if (!isPaused) {
            timer.start()
        }
    }

    override fun onSuspend() {
        timer.stop()
    }

    override fun onResume() {
        if (tutorialStarted) {
            return
        }
        // Reset before start so each resume runs a full countdown.
        timer.reset()
        timer.start()
    }

    fun setTutorialSwiped(swiped: Boolean) {
        tutorialSwiped = swiped
    }

    companion object
}
