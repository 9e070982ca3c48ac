/*
 * OkHttp interceptor that sets the User-Agent header on every request to the fixed string given,
 * replacing any existing value.
 */
package app.http

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("User-Agent", userAgent).build()
        return chain.proceed(request)
    }
}
