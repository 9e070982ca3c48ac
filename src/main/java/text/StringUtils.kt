package text

/**
 * Null-safe string comparisons and the argument checks that go with them. A failed check throws
 * IllegalStateException (IllegalArgumentException for checkNotNull), as Kotlin's check does.
 */
object StringUtils {

    /**
     * True when both are null or both hold the same text.
     */
    @JvmStatic
    fun isEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun equals(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun equal(a: String?, b: String?): Boolean = a == b

    /** The parts one after another; a null part reads "null". */
    @JvmStatic
    fun concat(vararg parts: String?): String = parts.joinToString("")

    @JvmStatic
    fun startsWith(s: String?, prefix: String): Boolean = s != null && s.startsWith(prefix)

    @JvmStatic
    fun contains(s: String?, part: String): Boolean = s != null && s.contains(part)

    /**
     * Kotlin's trimIndent, for Java callers.
     */
    @JvmStatic
    fun trimIndent(s: String): String = s.trimIndent()

    @JvmStatic
    fun <T> requireNotNull(value: T?, message: String): T = checkNotNull(value, message)

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T {
        if (value == null) throw IllegalArgumentException(message)
        return value
    }

    @JvmStatic
    fun check(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }

    /**
     * Fails when the value is null.
     */
    @JvmStatic
    fun check(value: Any?, message: String) {
        if (value == null) throw IllegalStateException(message)
    }

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) = check(condition, message)

    @JvmStatic
    fun assertFalse(condition: Boolean, message: String) = check(!condition, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = check(value == null, message)

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) = check(value != null, message)

    /** A distance in the user's unit for the aspect, e.g. ("distance", 2500f, true) -> "2.5 km". */
    @JvmStatic
    fun formatDistance(aspect: String, value: Float, withUnit: Boolean): String =
        units.UnitSettings.format(aspect, value, withUnit)
}
