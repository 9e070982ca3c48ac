/*
 * A typed event that a dispatcher stamps with a target and that listeners may mark as consumed. It
 * records when dispatch has finished, and subclasses react to that moment by overriding
 * doDispatchComplete.
 */
package rs.lib.mp.event

open class Event @JvmOverloads constructor(type: String? = null) {
    var type: String? = null
        protected set

    open var target: Any? = null
    @JvmField
    var consumed = false
    protected var myIsDispatched = false

    /** Marks the event as handled. */
    fun consume() {
        consumed = true
    }

    /**
     * Signal.dispatch calls this once all listeners have run, but only when the dispatched value
     * is an Event.
     */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }
    protected open fun doDispatchComplete() {
    }

    init {
        this.type = type
    }

    companion object {
        /**
         * Private, so callers reach this value only through changeType().
         */
        private val CHANGE = "change"
        val RESIZE = "resize"
        val RENDER = "render"
        val ADDED = "added"
        fun changeType(): String {
            return CHANGE
        }
    }
}
