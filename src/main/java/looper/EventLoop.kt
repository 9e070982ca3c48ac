/*
 * Runs lambdas on the thread that created it. Delayed callbacks sit in two parallel lists,
 * callbacks and callbackTimes, which share indices and stay sorted by due time. postDelayed
 * inserts entries, processCallbacks runs the ones that are due, and removeCallback deletes them;
 * each must be called on the creating thread unless the loop is disposed. The loop registers with
 * ThreadControllerRegistry when constructed and unregisters in dispose.
 */
package looper

import app.common.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.AbstractThreadController
import rs.lib.mp.thread.Deferrer
import rs.lib.mp.thread.ThreadControllerRegistry

abstract class EventLoop : AbstractThreadController() {
	private val callbacks = ArrayList<() -> Unit>()
	private val callbackTimes = ArrayList<Long>()
	private val threadHandler = Deferrer(this)

	private val callbackSignal = Signal<Any?>()

	init {
        ThreadControllerRegistry.registerController(this, creatingThread)
	}

	override fun dispose() {
        setDisposed(true)
        getThreadHandler().clear()
		callbackTimes.clear()
		callbacks.clear()
        ThreadControllerRegistry.unregisterController(creatingThread)
	}

	override fun runOrPost(lambda: () -> Unit) {
		// After disposal, a lambda runs at once on the calling thread instead of being queued.
		if (isDisposed()) {
			lambda()
			return
		}
		if (isOwnerThread()) {
			lambda()
		} else {
            post(lambda)
		}
	}

	override fun postDelayed(lambda: () -> Unit, delay: Long) {
		if (isDisposed()) return
        if (Thread.currentThread() != creatingThread && !isDisposed()) {
			throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
		}
		val time = System.currentTimeMillis() + delay
		// Keep the queue ordered by due time
		val n = callbackTimes.size
		var i = -1
		// The new entry goes before the first later time, so equal times keep their posting order;
		// with times [100, 200], a time of 150 gets i = 1 and a second 200 goes to the end.
		for (j in 0 until n) {
			val t = callbackTimes[j]
			if (time < t) {
				i = j
				break
			}
		}
		if (i == -1) {
			i = n
		}
		callbacks.add(i, lambda)
		callbackTimes.add(i, time)
	}

	override fun processCallbacks() {
        if (Thread.currentThread() != creatingThread) {
			throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
		}
		while (callbackTimes.size != 0) {
			val callTime = callbackTimes[0]
			if (callTime > System.currentTimeMillis()) {
				break
			}
			callbackTimes.removeAt(0)
			val lambda = callbacks.removeAt(0)
			lambda()
		}
        // Dispatched on every pass, even when no callback was due.
        getCallbackSignal().dispatch(null)
	}

	override fun removeCallback(lambda: () -> Unit) {
        if (Thread.currentThread() != creatingThread && !isDisposed()) {
			throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
		}
		// Removes every matching entry, up to 1000 removals, then logs an error.
		for (i in 0..999) {
			val k = callbacks.indexOf(lambda)
			if (k == -1) return
			callbacks.removeAt(k)
			callbackTimes.removeAt(k)
		}
		Log2.error("removeCallbacks(), seems like an infinite loop")
	}

	override fun getCallbackSignal(): Signal<Any?> {
		return callbackSignal
	}

	override fun getThreadHandler(): Deferrer {
		return threadHandler
	}
}
