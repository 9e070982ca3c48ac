/*
 * Pairs a display name, which toString returns, with an action id.
 */
package app.menu

class NamedItem(private val name: String, @JvmField var id: String) {
    override fun toString(): String {
        return name
    }
}
