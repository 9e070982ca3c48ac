package contenturi

/**
 * Knows content URIs whose last path segment is a numeric item id, as MediaStore and the
 * document providers give (content://media/external/images/media/42).
 */
object ContentUriMatcher {
    private val itemUri = Regex("^content://[^/]+/(?:[^?#]*/)?(\\d+)$")

    /**
     * The match for the URI, or null when it does not end in an item id.
     */
    fun match(uri: String): Matcher? {
        val result = itemUri.find(uri) ?: return null
        return Matcher(result.groupValues[1])
    }
}
