package app.http

abstract class MultipartFormTask(url: String) : BaseHttpTask(url) {
    val parts: MutableMap<String, Any> = mutableMapOf() // values are String or FormPart
    var responseBytes: ByteArray? = null
    /**
     * The upload task stores the upload duration in ms here; -1 means the value is not yet set.
     */
    var contentLength: Long = -1
    /**
     * When the upload started (ms), written by the upload listener; 0 until then.
     */
    var startMs: Long = 0

    class FormPart(val fileName: String, val contentType: String, val data: ByteArray)
}
