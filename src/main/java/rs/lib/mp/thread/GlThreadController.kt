package rs.lib.mp.thread

import app.common.Task2
import app.sound.Dispatcher
import rs.lib.mp.event.Signal
import java.util.Calendar

/**
 * Runs code on one thread: the GL thread, the main looper or a background loop.
 * Where two members do the same job under two names, each implementation overrides one of them.
 */
interface GlThreadController {
    val deferrer: Deferrer
        get() = getThreadHandler()

    fun getThreadHandler(): Deferrer = deferrer

    val uiDispatcher: Dispatcher

    val backgroundDispatcher: Dispatcher

    fun checkThread()

    /** A new calendar for each call (its caller may clear it or change its zone), in GMT, at the current time. */
    fun getCalendar(): Calendar

    fun assertThread(): Unit = checkThread()

    fun isDisposed(): Boolean

    fun setDisposed(value: Boolean)

    /** Releases the thread: once disposed, any thread may touch what it guards (see isOwnerThread). */
    fun release(disposed: Boolean): Unit = setDisposed(disposed)

    fun isOwnerThread(): Boolean

    /** True on this controller's own thread (the main one, for the main controller). */
    fun isMainThread(): Boolean = isOwnerThread()

    fun dispose()

    fun onInit() {}

    fun getEvents(): Signal<Any>? = null

    fun post(lambda: () -> Unit): Unit = postLambda(lambda)

    fun post(runnable: Task2): Unit = postRunnable(runnable)

    fun postLambda(lambda: () -> Unit): Unit = queueCallback(lambda)

    fun queueCallback(lambda: () -> Unit): Unit = postLambda(lambda)

    fun postRunnable(runnable: Task2): Unit = queueRunnable(runnable)

    fun queueRunnable(runnable: Task2): Unit = postRunnable(runnable)

    /**
     * Runs the lambda at once on the owner thread, else posts it.
     */
    fun invokeOrPost(lambda: () -> Unit): Unit = runOrPost(lambda)

    fun runOrPost(lambda: () -> Unit): Unit = invokeOrPost(lambda)

    fun execute(lambda: () -> Unit): Unit = post(lambda)

    fun postDelayed(lambda: () -> Unit, delay: Long)

    fun schedule(lambda: () -> Unit, delay: Long): Unit = postDelayed(lambda, delay)

    fun cancel(lambda: () -> Unit): Unit = removeCallback(lambda)

    fun removeCallback(lambda: () -> Unit): Unit = cancel(lambda)

    /**
     * Nothing is queued here per caller: each queued lambda checks its own owner's state when it
     * runs, so there is nothing of one caller's to drop.
     */
    fun cancel() {}

    /**
     * Runs the delayed callbacks that are due, where the controller keeps them itself.
     */
    fun processCallbacks() {}

    /** The queue of delayed callbacks, for Java callers (timerQueue). */
    fun getQueue(): TimerQueue = TimerQueue(this)

    fun getCallbackSignal(): Signal<Any?>? = null
}

val GlThreadController.isDisposed: Boolean
    get() = isDisposed()
