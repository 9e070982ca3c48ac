/*
 * Titled item holding a string attribute map and a nullable value signal whose changes are
 * re-dispatched through changed.
 */
package app.model

import rs.lib.mp.event.ValueSignal

class Note(
    id: String,
    val title: String,
) : Item(id) {
    /**
     * Edits to this map fire no signal; only valueChanged does.
     */
    val attributes = mutableMapOf<String, String>()

    val valueChanged = ValueSignal<String?>(null)

    init {
        valueChanged.addLambda {
            changed.dispatch(this@Note)
        }
    }
}
