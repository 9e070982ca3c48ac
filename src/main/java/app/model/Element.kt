/*
 * Base model node with an id, an enabled flag and a change signal; invalidate simply calls the
 * overridable onInvalidate hook.
 */
package app.model

import rs.lib.mp.event.Signal

open class Element(val id: String) {
    val changed = Signal<Element>()

    var isEnabled: Boolean = true

    protected open fun onInvalidate() {
    }

    fun invalidate() {
        onInvalidate()
    }

}
