/*
 * Holds an in-memory log text that Log2.write appends to while enabled is set. tail reads its end
 * for display or reports.
 */
package app.common

object LogBuffer {
    @JvmField
    var enabled = false
    @JvmField
    var buffer = ""

    val content: String
        get() = buffer

    val tail: String
        get() = tail(10_000)

    /**
     * A longer buffer keeps its last numChars characters, with "[cut]" put in front, so the result
     * is 5 characters longer than numChars.
     */
    fun tail(numChars: Int): String {
        var b = buffer
        if (b.length > numChars) {
            val start = maxOf(0, b.length - numChars)
            b = b.substring(start, start + numChars)
            b = "[cut]$b"
        }
        return b
    }
}
