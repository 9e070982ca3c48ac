/*
 * Holds one deferred action and its name; Deferrer sets isCancelled to skip it.
 */
package rs.lib.mp.thread

class DeferredItem : Any {
    val action: () -> Unit
    private val name: String
    var isCancelled: Boolean = false

    constructor(action: () -> Unit, name: String) {
        this.action = action
        this.name = name
    }
}
