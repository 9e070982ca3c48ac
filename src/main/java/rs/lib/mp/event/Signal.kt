package rs.lib.mp.event

import app.common.App
import app.common.Log2
import rs.lib.mp.thread.GlThreadController

/**
 * Represents an Event Signal.
 * signalDispatcher.dispatch() will dispatch to all signal listeners.
 * Can be bound to a glThread (threadBound=true), which will check that calls are made from the glThread.
 */
open class Signal<T> (private val threadBound: Boolean = false) {

    /**
     * Never assigned here, so every parent?.dispatch() call does nothing.
     */
    private var parent: Signal<Any>? = null
    // if dispatching we keep a set of all pendingRemovals that will be removed after current dispatch round is complete
    private var pendingRemovals: MutableSet<EventListener<in T>>? = null
    // listeners that are removed again after they have received one event
    private var pendingAdds: MutableSet<EventListener<in T>>? = null
    private var dispatching = false

    // create them lazily
    private val listeners by lazy { ArrayList<EventListener<in T>>() }
    private val lambdaMap by lazy { mutableMapOf<(T) -> Unit, EventListener<T>>() }

    private fun checkThread() {
        if (!threadBound) return
        checkNotNull(App.threadController).checkThread()
    }

    // private helper to add listener either as persistent or as non-persistent
    private fun addListenerInternal(listener: EventListener<in T>, persistent: Boolean) {
        // Despite the name, "persistent" listeners get one event and are then scheduled for
        // removal.
        if (persistent) {
            // remember the listener, so it is removed again after it has been dispatched once
            val pAdds = pendingAdds ?: HashSet<EventListener<in T>>().also { pendingAdds = it }
            pAdds.apply {
                add(listener)
            }
            // signal parent, that we have changed
            parent?.dispatch()
        }
        // check whether listener is added already
        if (listeners.contains(listener)) {
            // if it is dispatching, and it was removed during the dispatching, cancel the pending removal
            val pRemovals = pendingRemovals
            // Re-adding during a dispatch only cancels the pending removal, keeping the listener's
            // place in the list.
            if (pRemovals != null && pRemovals.contains(listener)) {
                pRemovals.remove(listener)
            }
            else {
                Log2.warn("MpSignal.add(), listener is already added", )
            }
        } else {
            listeners.add(listener)
            parent?.dispatch()
        }
    }

    fun addListener(listener: EventListener<in T>) {
        checkThread()
        addListenerInternal(listener, false)
    }

    // Java callers reach the listener forms below under these names; a Java lambda fits both.
    @JvmName("addLambdaFunction")
    fun addLambda(f: (T) -> Unit) {
        checkThread()
        val listener = fromLambda(f)
        lambdaMap[f] = listener
        addListenerInternal(listener, false)
    }

    @JvmName("addLambdaPersistentFunction")
    fun addLambdaPersistent(f: (T) -> Unit) {
        checkThread()
        addListenerInternal(fromLambda(f), true)
    }

    // The same under the lambda names, for Java callers.
    fun addLambda(listener: EventListener<in T>) = addListener(listener)

    fun addLambdaPersistent(listener: EventListener<in T>) = addPersistentListener(listener)

    fun addPersistentListener(listener: EventListener<in T>) {
        checkThread()
        addListenerInternal(listener, true)
    }

    /** signal(value) dispatches, as a call. */
    operator fun invoke(value: T? = null) = dispatch(value)

    fun dispatch(value: T? = null) {
        checkThread()
        val nested = dispatching
        dispatching = true
        // Size is taken once: listeners added during dispatch are not called this round.
        val n: Int = listeners.size
        for (i in 0 until n) {
            val listener = listeners[i]

            // check, if listener has been removed already during the dispatching
            val pRemovals = pendingRemovals
            // Listeners removed during this round are skipped even if they have not run yet.
            if (pRemovals != null && pRemovals.contains(listener))
                continue

            // send signal to listener
            listener.onEvent(value as T)

            // listeners in pendingAdds receive a single event only
            pendingAdds?.also {
                // remove returns true only on the first event, so the listener is scheduled once.
                if (it.remove(listener)) {
                    // schedule listener for removal after this dispatching
                    val pr = pendingRemovals ?: HashSet<EventListener<in T>>().also { pendingRemovals = it }
                    pr.add(listener)
                }
                parent?.dispatch()
            }
        }
        if (value is Event) {
            value.dispatchComplete()
        }
        // Cleared before the removals are applied; a nested dispatch from a listener restores
        // the outer state, so later removals stay deferred.
        dispatching = nested

        // Removals are applied only after the outermost loop, so indices stay valid while it runs.
        pendingRemovals?.takeIf { !nested && it.isNotEmpty() }?.let { removals ->
            removals.forEach {
                listeners.remove(it)
            }
            removals.clear()
        }
        parent?.dispatch()
    }

    fun hasListeners(): Boolean {
        // Counts one-shot listeners still waiting for their event.
        return pendingAdds?.takeIf { it.isNotEmpty() } != null || listeners.isNotEmpty()
    }

    /**
     * Only lambdas added with addLambda are tracked; addLambdaPersistent keeps no entry.
     */
    fun hasLambda(f: (T) -> Unit): Boolean {
        return lambdaMap[f] != null
    }

    fun contains(f: (T) -> Unit): Boolean = hasLambda(f)

    fun hasListener(listener: EventListener<in T>): Boolean {
        return listeners.contains(listener)
    }

    fun removeListener(listener: EventListener<in T>) {
        checkThread()
        // Removing during dispatch is deferred so the index loop in dispatch never shifts.
        if (dispatching) {
            val pr = pendingRemovals ?: HashSet<EventListener<in T>>().also { pendingRemovals = it }
            pr.add(listener)
            return
        }
        listeners.remove(listener)
        parent?.dispatch()
    }

    /**
     * Leaves lambdaMap untouched, so hasLambda can still report true
     * afterwards.
     */
    fun clear2() {
        checkThread()
        if (dispatching) {
            val pr = pendingRemovals ?: HashSet<EventListener<in T>>().also { pendingRemovals = it }
            pr.addAll(listeners)
        } else {
            listeners.clear()
        }
        pendingAdds?.clear()
        parent?.dispatch()
    }


    fun add(listener: EventListener<in T>) = addListener(listener)

    /** Kotlin only: a Java lambda given to add is an EventListener (Java saw the two as ambiguous). */
    @JvmSynthetic
    fun add(f: (T) -> Unit) = addLambda(f)

    fun remove(listener: EventListener<in T>) = removeListener(listener)

    fun has(listener: EventListener<in T>) = hasListener(listener)

    fun addOnce(listener: EventListener<in T>) = addPersistentListener(listener)

    fun remove(f: (T) -> Unit) = removeLambda(f)

    fun once(listener: EventListener<in T>) = addPersistentListener(listener)

    fun once(f: (T) -> Unit) = addLambdaPersistent(f)

    fun removeAll() = clear2()

    /** Its owner is disposed: no listener hears it any more. */
    fun clear() = clear2()

    fun observe(f: (T) -> Unit) = addLambda(f)

    fun subscribe(f: (T) -> Unit) = addLambda(f)

    fun subscribe(listener: EventListener<in T>) = addListener(listener)

    fun unsubscribe(listener: EventListener<in T>) = removeListener(listener)

    fun has(f: (T) -> Unit): Boolean = hasLambda(f)

    fun addEventListener(listener: EventListener<T>) = addListener(listener)

    fun removeEventListener(listener: EventListener<T>) = removeListener(listener)

    fun addOnce(f: (T) -> Unit) = addLambdaPersistent(f)

    fun addCallback(f: (T) -> Unit) = addLambda(f)

    fun removeLambda(f: (T) -> Unit) {
        checkThread()
        // The map entry is removed at once, even when the listener removal itself is deferred.
        lambdaMap.remove(f)?.also {
            removeListener(it)
        }
    }
}
