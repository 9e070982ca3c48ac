/*
 * Holds the request URL, headers and result fields shared by every HTTP task; subclasses fill them
 * while running.
 */
package app.http

import rs.lib.mp.task.CompositeTask

abstract class BaseHttpTask(val url: String) : CompositeTask() {
    var message: String? = null
    var error: Exception? = null

    var headers: Map<String, String> = emptyMap()
    var responseHeaders: Map<String, String>? = null

    var contentType: String? = null

}
