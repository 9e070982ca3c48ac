package app.data.result

import app.util.Bundle2

class ActivityRequest(var code: Int = 0, var bundle: Bundle2? = null) {
    var uri: String? = null


    /**
     * The copy shares the same bundle reference.
     */
    fun copy(): ActivityRequest {
        val result = ActivityRequest()
        result.code = code
        result.bundle = bundle
        result.uri = uri

        return result
    }
}
