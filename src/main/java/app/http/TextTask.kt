/*
 * Adds the field that holds a text response to the base HTTP task.
 */
package app.http

abstract class TextTask(url: String) : BaseHttpTask(url) {
    var text: String? = null
}
