/*
 * Item whose integer value signal re-dispatches its changes through the inherited changed signal.
 */
package app.model

import rs.lib.mp.event.ValueSignal

class Counter(id: String) : Item(id) {
    val value = ValueSignal(0)

    init {
        value.addLambda {
            changed.dispatch(this@Counter)
        }
    }
}
