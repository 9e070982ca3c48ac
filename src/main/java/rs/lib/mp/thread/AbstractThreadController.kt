/*
 * Base for thread controllers that binds each instance to the thread that constructed it and gets
 * dispatchers and the calendar from App. checkThread throws on any other thread. Once disposed,
 * isOwnerThread reports true for every thread, so checkThread stops throwing.
 */
package rs.lib.mp.thread

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.Dispatcher

abstract class AbstractThreadController:GlThreadController {
    private var myIsDisposed = false
    /**
     * Captured at construction; the constructing thread is the owner for the controller's whole
     * life.
     */
    val creatingThread: Thread = Thread.currentThread()

    override val uiDispatcher: Dispatcher by lazy { App.uiDispatcher }
    override val backgroundDispatcher: Dispatcher by lazy { App.backgroundDispatcher }
    override fun getCalendar(): java.util.Calendar = App.getDefaultCalendar()


    override fun checkThread() {
        if (isOwnerThread()) return
        Log2.e("Unexpected thread")
        // Records this owner, the caller and the main controller's owner before throwing.
        CrashReporter.setStringKey("thread", creatingThread.toString())
        CrashReporter.setStringKey("currentThread", Thread.currentThread().toString())
        CrashReporter.setStringKey("mainThread", (App.mainThreadController as AbstractThreadController).creatingThread.toString())

        throw IllegalThreadStateException("Unexpected thread")
    }

    @Synchronized
    override fun isDisposed(): Boolean {
        return myIsDisposed
    }

    @Synchronized
    override fun setDisposed(value: Boolean) {
        myIsDisposed = true
    }

    override fun isOwnerThread(): Boolean {
        return isDisposed() || creatingThread == Thread.currentThread()
    }

    override fun toString(): String {
        return "thread=${creatingThread}, this=${super.toString()}"
    }
}
