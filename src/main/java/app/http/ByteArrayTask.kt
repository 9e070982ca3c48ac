/*
 * Adds the fields for a binary response body and its response information to the base HTTP task.
 */
package app.http

abstract class ByteArrayTask(url: String) : BaseHttpTask(url) {
    var data: ByteArray? = null
    var response: ResponseInfo? = null
}
