package app.text

/**
 * A name filter: matches a string that contains a match of the pattern, e.g. "chicken" matches
 * "chicken2".
 */
class RegexPattern(pattern: String) {
    private val regex = Regex(pattern)

    fun matches(s: String): Boolean {
        return regex.containsMatchIn(s)
    }
}
