/*
 * Landmark with a checked-state signal, starting false, whose changes are re-dispatched through
 * the inherited changed signal.
 */
package app.model

import rs.lib.mp.event.ValueSignal

class Toggle(
    id: String,
    title: String,
) : Landmark(id, title) {
    val checkedChanged = ValueSignal(false)

    init {
        checkedChanged.addLambda {
            changed.dispatch(this@Toggle)
        }
    }
}
