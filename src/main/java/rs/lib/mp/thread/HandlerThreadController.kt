/*
 * Thread controller backed by an Android Handler: every post goes through handler.post, and
 * invokeOrPost runs inline on the owner thread. postDelayed keeps one pending Runnable per lambda
 * in myPendingMap, so posting the same lambda again replaces its earlier timer. The map is changed
 * only inside handler-posted code or in cancel.
 */
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.Log2
import app.common.Task2
import rs.lib.mp.event.Signal

class HandlerThreadController(private val handler: Handler): AbstractThreadController() {
    override val deferrer = Deferrer(this)
    private val myPendingMap = HashMap<() -> Unit, Runnable>()

    override fun getEvents(): Signal<Any>? {
        return null
    }

    override fun dispose() {
        val mainThread = Looper.getMainLooper().thread
        // Unregisters the entry for the main looper's thread, not the one for this handler's
        // thread.
        ThreadControllerRegistry.unregisterController(mainThread)
    }

    override fun onInit() {
    }

    override fun postRunnable(runnable: Task2) {
        handler.post {
            runnable.run()
        }

    }

    override fun postLambda(lambda: () -> Unit) {
        handler.post {
            lambda()
        }
    }

    override fun invokeOrPost(lambda: () -> Unit) {
        if (this.isOwnerThread()) {
            lambda()
            return
        }
        handler.post {
            lambda()
        }
    }

    override fun postDelayed(lambda: () -> Unit, delay: Long) {
        // Map work runs on the handler thread, so each lookup sees earlier postDelayed
        // registrations in posting order.
        handler.post {
            val runnable = myPendingMap.get(lambda)
            if (runnable != null) {
                Log2.d("same lambda, removed current runnable")
                handler.removeCallbacks(runnable)
            }
            val runnable2 = Runnable {
                // Clears the entry before running, so the map holds only timers that are still
                // pending.
                myPendingMap.remove(lambda)
                lambda()
            }
            myPendingMap[lambda] = runnable2
            handler.postDelayed(runnable2, delay)
        }
    }

    override fun cancel(lambda: () -> Unit) {
        App.mainThreadController.checkThread()
        // Registrations still queued by postDelayed are removed once they have run.
        handler.post {
            val pending = myPendingMap.remove(lambda) ?: return@post
            handler.removeCallbacks(pending)
        }
        val runnable = myPendingMap.remove(lambda) ?: return
        handler.removeCallbacks(runnable)
    }
}
