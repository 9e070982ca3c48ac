/*
 * Holds a screen's answer: its result code, request code, label, description, and extras kept
 * inside an ActivityResultData. copy and withResultCode build new instances that share the same
 * extras bundle object with this one rather than a separate copy.
 */
package app.data.result

import app.util.Bundle2

class ActivityResult(var resultCode: Int, requestCode: Int) {
    var requestCode: Int = 0
    var label: String? = null
    var description: String? = null
    val bundle: Bundle2
        get() = data.extras

    /**
     * Built once from the constructor argument, so later changes to requestCode do not reach
     * data.requestCode.
     */
    private var data: ActivityResultData = ActivityResultData(requestCode)

    init {
        this.requestCode = requestCode
    }

    fun setBundle(bundle: Bundle2) {
        data.extras = bundle
    }

    fun copy(): ActivityResult {
        val result = ActivityResult(resultCode, requestCode)
        result.label = label
        result.description = description
        result.setBundle(data.extras)
        return result
    }

    /**
     * Returns a changed copy; this result keeps its old code.
     */
    fun withResultCode(resultCode: Int): ActivityResult {
        val result = copy()
        result.resultCode = resultCode
        return result
    }
}
