/*
 * Keeps a list of listeners for each type string, including null. It delivers events either at
 * once on the caller's thread or as one task per listener posted to a GlThreadController. Both
 * dispatch paths set the event's target first and return true, even when no listener exists for
 * the type.
 */
package rs.lib.mp.event

import app.common.Task2
import rs.lib.mp.thread.GlThreadController

open class EventDispatcher {
    private val listenersMap: MutableMap<String?, MutableList<EventListener<Event>>?>

    init {
        listenersMap = HashMap()
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice for each dispatch.
     */
    fun addEventListener(type: String?, eventListener: EventListener<Event>) {
        var list = listenersMap[type]
        if (list == null) {
            list = ArrayList()
            listenersMap[type] = list
        }
        list.add(eventListener)
    }

    fun dispatchEvent(event: Event): Boolean {
        // A copy of the list is walked, so a listener may add or remove for the same type during
        // the loop; the listeners of this dispatch are those there when it began.
        val list = listenersMap[event.type]
        event.target = this
        if (list != null) {
            for (eventListener in list.toList()) {
                eventListener.onEvent(event)
            }
        }
        return true
    }

    fun hasEventListener(type: String?): Boolean {
        val list = listenersMap[type]
        return list != null && !list.isEmpty()
    }

    /**
     * Only the first match is removed. An emptied list stays in the map, and hasEventListener then
     * reports false for it.
     */
    fun removeEventListener(type: String?, eventListener: EventListener<Event>) {
        var list = listenersMap[type]
        if (list != null) {
            list!!.remove(eventListener)
        }
    }

    fun dispatchEvent(event: Event, threadController: GlThreadController): Boolean {
        val list = listenersMap[event.type]
        event.target = this
        if (list != null) {
            // This loop walks the live list, not a copy. Each listener runs later, when the
            // controller executes its posted task.
            for (eventListener in list) {
                threadController.post(DispatchTask(eventListener, event))
            }
        }
        return true
    }

    private class DispatchTask(val listener: EventListener<Event>, val event: Event): Task2 {

        override fun run() {
            listener.onEvent(event)
        }
    }
}
