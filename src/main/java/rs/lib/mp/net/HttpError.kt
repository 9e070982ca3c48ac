/*
 * An RsError of kind "httpError" that also keeps the HTTP status code.
 */
package rs.lib.mp.net

import rs.lib.mp.RsError

class HttpError(
    val statusCode: Int,
    name: String?,
    details: String?,
) : RsError("httpError", name, details) {
    companion object
}
