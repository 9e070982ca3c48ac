/*
 * Shares one OkHttpClient, which must be assigned before any upload task is constructed.
 */
package app.http

import okhttp3.OkHttpClient

object HttpClientHolder {
    @JvmStatic
    lateinit var client: OkHttpClient
}
