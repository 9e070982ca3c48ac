/*
 * Writes each entry as "key: value" on its own line, in the map's iteration order. An empty map
 * gives "".
 */
package app.common

object MapFormatter {
    fun formatMap(ob: Map<String, String>): String {
        var result = ""
        for (entry in ob) {
            result += entry.key + ": " + entry.value + "\n"
        }
        return result
    }
}
