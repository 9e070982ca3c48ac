package app.data.result

import app.util.Bundle2

/**
 * Data class: equals and copy() cover code, bundle and uri.
 */
data class ActivityResultData(
    val code: Int,
    var bundle: Bundle2 = Bundle2(),
    val uri: String? = null
)
