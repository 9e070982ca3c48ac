package app.http

/** Timeouts of the shared HTTP client, in milliseconds. */
object NetworkConfig {
    var connectTimeout = 15000L
    var readTimeout = 30000L
    var writeTimeout = 30000L
    var callTimeout = 60000L
}
