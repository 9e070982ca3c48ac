package app.util

/**
 * Plain text forms of numbers and flags, for asset names and report parameters.
 */
object IntFormat {

    @JvmStatic
    fun format(value: Int): String = value.toString()

    /** The text is a whole number (digits with an optional sign). */
    fun isInteger(text: String): Boolean = text.toIntOrNull() != null || text.toLongOrNull() != null

    @JvmStatic
    fun formatBoolean(value: Boolean): String = value.toString()

    @JvmStatic
    fun <T> contains(array: Array<out T>, value: T): Boolean = array.contains(value)

    /** Every line of the text indented by four spaces, for nested dumps. */
    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { "    $it" }

    /** A text's hash as an unsigned key, for registries of shared loads. */
    @JvmStatic
    fun hash(text: String): UInt = text.hashCode().toUInt()

    /** True where a line may wrap: white space. */
    @JvmStatic
    fun isWordBreak(c: Char): Boolean = c.isWhitespace()

    /**
     * The url without surrounding blanks and a trailing "/" or "#fragment", so that these variants
     * of one address count as the same url.
     */
    @JvmStatic
    fun normalizeUrl(url: String): String = url.trim().substringBefore('#').removeSuffix("/")

    /** The text holds a digit (a search for a postcode or a number). */
    @JvmStatic
    fun hasNumbers(text: String): Boolean = text.any { it.isDigit() }

    /**
     * True where a search term of one letter is a word: text in Chinese, Japanese or Korean script.
     */
    @JvmStatic
    fun isShortTermAllowed(term: String): Boolean = term.any {
        when (Character.UnicodeScript.of(it.code)) {
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> true
            else -> false
        }
    }

    /** A frame index as clip frame names carry it: four digits, zero-padded ("0007"). */
    @JvmStatic
    fun formatIndex(index: Int): String = index.toString().padStart(4, '0')
}
