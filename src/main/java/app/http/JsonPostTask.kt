/*
 * Describes a POST of JSON text, keeping the body to send and the text response.
 */
package app.http

abstract class JsonPostTask(url: String, val text: String): BaseHttpTask(url) {
    val requestContentType = "application/json"
    var response: String? = null
}
