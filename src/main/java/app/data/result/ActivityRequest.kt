package app.data.result

import app.util.Bundle2

class ActivityRequest(@JvmField var code: Int = 0, bundle: Bundle2? = null) {
    // The extras and the uri under the names the Java screens read; bundle and uri are the same.
    @JvmField
    var extras: Bundle2? = bundle

    @JvmField
    var url: String? = null

    var bundle: Bundle2?
        get() = extras
        set(value) {
            extras = value
        }

    var uri: String?
        get() = url
        set(value) {
            url = value
        }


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
