package app.http

/**
 * The status line of an HTTP response.
 */
class ResponseInfo(val code: Int, val message: String)
