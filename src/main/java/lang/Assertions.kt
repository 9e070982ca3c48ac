/*
 * Throws IllegalStateException with the given message when value is null.
 */
package lang

object Assertions {
    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        if (value == null) throw IllegalStateException(message)
    }
}
