package app.http

abstract class JsonPostTask(url: String, val text: String): BaseHttpTask(url) {
    /**
     * Fixed content type for the posted text body.
     */
    val contentType2 = "application/json"
    var response: String? = null
}
