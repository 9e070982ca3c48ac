/*
 * Wraps a Task2 so that reschedule enqueues it at most once on a controller's Deferrer until it
 * runs. myActive is false while a run is queued. It becomes true again when the wrapper runs or
 * the queued run is removed. Each public method does its work through invokeOrPost on the
 * controller's thread.
 */
package rs.lib.mp.thread

import app.common.App
import app.common.Task2

class ThreadBoundCall(function: Task2, name: String, threadController: GlThreadController?) {
    private val myName = name
    private var myActive = true
    private var myFunction: Task2 = function
    private val myWrappedRunner: () -> Unit = {
        myActive = true
        myFunction.run()
    }

    val isActive: Boolean
        get() = myActive
    /**
     * Falls back to App's current controller, then to the main one.
     */
    private var myThreadController: GlThreadController = threadController ?: App.threadController ?: App.mainThreadController
    private var myDeferrer: Deferrer = myThreadController.deferrer

    constructor(validate: Task2, name: String) : this(validate, name, null)

    fun runImmediately() {
        val call: () -> Unit = call@{
            if (isActive) return@call
            cancelPending()
            myWrappedRunner()
        }
        myThreadController.invokeOrPost(call)
    }

    fun cancelPending() {
        val call: () -> Unit = call@{
            if (isActive) return@call
            myActive = true
            // Deferrer matches by identity, which works because this same myWrappedRunner instance
            // was enqueued.
            myDeferrer.remove(myWrappedRunner)
        }
        myThreadController.invokeOrPost(call)
    }

    fun onReset() {
    }

    fun reschedule() {
        myThreadController.invokeOrPost {
            // this function has to be executed only if it was active
            if (!isActive) return@invokeOrPost
            myActive = false
            if (myThreadController.isDisposed()) return@invokeOrPost
            myDeferrer.enqueue(myWrappedRunner, myName)
        }
    }
}
