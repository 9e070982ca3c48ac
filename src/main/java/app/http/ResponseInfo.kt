package app.http

/**
 * Takes the body of an HTTP answer as a ByteArrayTask receives it.
 */
abstract class ResponseInfo {
    abstract fun process(data: ByteArray)
}
