package app.data.result

import app.util.Bundle2

/**
 * What a screen hands back: the request it answers, its result code, and the intent's data uri,
 * type and extras. Data class: equals and copy() cover all of them.
 */
data class ActivityResultData(
    val requestCode: Int,
    val resultCode: Int = 0,
    @JvmField
    var uri: String? = null,
    var type: String? = null,
    var extras: Bundle2 = Bundle2(),
) {
    constructor(requestCode: Int, resultCode: Int) : this(requestCode, resultCode, null)

    fun setBundle(bundle: Bundle2) {
        extras = bundle
    }
}
