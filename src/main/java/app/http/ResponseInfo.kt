package app.http

/**
 * The answer to an HTTP request as a ByteArrayTask keeps it beside the bytes.
 */
class ResponseInfo
