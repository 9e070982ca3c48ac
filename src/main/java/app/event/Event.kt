package app.event

import app.log.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import rs.lib.mp.thread.ThreadControllerRegistry

/**
 * Signal implementation
 */
open class Event<T> {
    private var listeners: ArrayList<EventListener<T?>> = ArrayList()
    private var onceListeners: HashSet<EventListener<T?>> = HashSet()
    private var removedListeners: HashSet<EventListener<T?>> = HashSet()
    private var dispatching: Boolean = false

    /**
     * If true, checks for thread.
     */
    private var threadChecks: Boolean = false

    //if set make sure we are in the same thread
    private fun assertThread() {
        // Thread checks are off unless threadChecks is set. Without a current controller, nothing
        // is checked.
        if (!threadChecks) return
        val controller = ThreadControllerRegistry.getCurrentController()
        controller?.checkThread()
    }

    private fun addInternal(listener: EventListener<T?>, once: Boolean, ) {
        assertThread()
        synchronized(this) {
            if (once) onceListeners.add(listener)
            // Re-adding a listener that is queued for removal cancels the removal instead of
            // adding a duplicate.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener)
            } else if (this.removedListeners.contains(listener)) {
                this.removedListeners.remove(listener)
            } else {
                Logger.error("Signal.add(), listener is already added")
                Logger.dumpStack()
            }
        }
    }

    /**
     * Adds a lambda listener
     */
    fun addFunction(listener: (T?) -> Unit) {
        add(fromLambda { listener(it) })
    }

    /**
     * Adds a listener that takes this event's values or any wider type.
     */
    fun addListener(listener: EventListener<in T?>) {
        add(fromLambda { listener.onEvent(it) })
    }

    fun subscribe(listener: (T?) -> Unit) = addFunction(listener)

    /**
     * Adds a listener. If listener is already added, logs a warning.
     */
    fun add(listener: EventListener<T?>) {
        this.addInternal(listener, false)
    }

    /**
     * dispatch given data
     */
    fun dispatch(data: T? = null) {
        assertThread()
        val nested: Boolean
        synchronized(this) {
            nested = dispatching
            dispatching = true
        }
        // The size is read once, so listeners added during dispatch are not called until the next
        // dispatch.
        val count: Int = listeners.size
        for (i in 0 until count) {
            val listener: EventListener<T?> = listeners.get(i)
            // A listener removed during this dispatch, or an already-fired once listener, is
            // skipped rather than removed from the list mid-loop.
            if (removedListeners.contains(listener)) continue
            listener.onEvent(data)
            // A once listener is only queued for removal here. It is dropped from the list after
            // the loop.
            if (onceListeners.remove(listener)) {
                removedListeners.add(listener)
            }
        }
        if (data is rs.lib.mp.event.Event) {
            data.dispatchComplete()
        }
        assertThread()
        // Removals deferred while dispatching are applied when the outermost dispatch ends, after
        // which the list can be changed directly again.
        synchronized(this) {
            dispatching = nested
            if (!nested && removedListeners.size != 0) {
                val iterator: MutableIterator<EventListener<T?>> = removedListeners.iterator()
                while (iterator.hasNext()) {
                    val l: EventListener<T?> = iterator.next()
                    this.listeners.remove(l)
                }
                removedListeners.clear()
            }
        }
    }

    /**
     * Dispatch signal with `null` argument
     */
    fun dispatchNull(){
        dispatch(null)
    }

    fun has(listener: EventListener<T?>): Boolean {
        return this.listeners.contains(listener)
    }

    /**
     * Adds a listener that is removed after it has been called once.
     */
    fun addOnce(listener: EventListener<T?>?) {
        if (listener == null) return
        this.addInternal(listener, true)
    }

    /**
     * Removes a listener
     */
    fun remove(listener: EventListener<T?>) {
        assertThread()
        synchronized(this) {
            // While dispatching, the list is not changed. The listener is queued and removed when
            // dispatch ends.
            if (!this.dispatching) {
                this.listeners.remove(listener)
            } else {
                this.removedListeners.add(listener)
            }
        }
    }

    fun removeAll() {
        assertThread()
        synchronized(this) {
            if (this.dispatching) {
                this.removedListeners.addAll(this.listeners)
            } else {
                this.listeners.clear()
            }
            this.onceListeners.clear()
        }
    }
}
