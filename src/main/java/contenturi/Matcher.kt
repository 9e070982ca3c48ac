package contenturi

/**
 * A content URI that ContentUriMatcher knows: it names its item by an id.
 */
class Matcher(private val id: String) {
    fun id(): String = id
}
