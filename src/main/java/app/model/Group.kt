/*
 * Container element that re-dispatches any changed event from its child items as its own, so
 * listeners on the group hear about edits to its children.
 */
package app.model

import rs.lib.mp.event.EventListener

class Group(
    id: String,
    val title: String?,
) : Element(id) {
    val children: MutableList<Item> = ArrayList()

    fun addChild(item: Item) {
        item.changed.addListener(childChangeListener)
        children.add(item)
    }

    /**
     * One shared listener instance, so clearChildren can remove exactly the listener that addChild
     * attached to each child.
     */
    private val childChangeListener = object : EventListener<Element> {
        override fun onEvent(element: Element) {
            @Suppress("LeakingThis")
            changed.dispatch(this@Group)
        }
    }

    /**
     * Detaches from every child before clearing, so removed items no longer trigger this group's
     * changed signal.
     */
    fun clearChildren() {
        for (child in children) {
            child.changed.removeListener(childChangeListener)
        }
        children.clear()
    }
}
