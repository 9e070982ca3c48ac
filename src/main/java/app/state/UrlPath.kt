/*
 * Wraps a path string; toString returns it unchanged.
 */
package app.state

class UrlPath(val path: String) : LegacyBase() {
    override fun toString(): String = path
}
