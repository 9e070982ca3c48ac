package app.support

/**
 * An array as one line of text for the log, e.g. [a, b].
 */
object ArrayFormatter {
    @JvmStatic
    fun format(array: Array<out Any?>): String = array.joinToString(", ", "[", "]")
}
