/*
 * Builds preconfigured OkHttp client builders and fetches a URI as a raw byte stream. createClient
 * sets the NetworkConfig timeouts, a User-Agent made from the app version name, and an optional
 * logging interceptor. openStream sends a blocking request through the client held by
 * HttpClientHolder. It hands back the body stream only for a successful response, and every
 * failure path yields null.
 */
package app.http

import android.net.Uri
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import network.InternetAccessLock
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit

object OkHttpUtil {
    @JvmStatic
    fun createClient(verbose: Boolean = true): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(NetworkConfig.connectTimeout, TimeUnit.MILLISECONDS)
        builder.readTimeout(NetworkConfig.readTimeout, TimeUnit.MILLISECONDS)
        builder.writeTimeout(NetworkConfig.writeTimeout, TimeUnit.MILLISECONDS)
        // callTimeout bounds the whole call from start to end, on top of the separate connect,
        // read and write limits above.
        builder.callTimeout(NetworkConfig.callTimeout, TimeUnit.MILLISECONDS)
        builder.addInterceptor(UserAgentInterceptor("YoWindow " + Devices.getVersionName() + " Android"))
        if (verbose) {
            val interceptor = HttpLoggingInterceptor()
            // With verbose true but the debug flag off, the interceptor is still added, at level
            // NONE, so it logs nothing.
            interceptor.level = (if (DebugFlags.verboseLog) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE)
            builder.addInterceptor(interceptor)
        }
        return builder
    }

    fun openStream(uri: Uri): InputStream? {
        log("fromOKHttp: uri=%s", uri)
        try {
            val client = HttpClientHolder.client
            val request = Request.Builder()
                .url(URL(uri.toString()))
                .build()

            // While the lock is held, the request is built but never sent, and the caller gets
            // null as for any other failure.
            if (InternetAccessLock.isLocked) {
                return null
            }
            // execute() blocks until headers arrive or a timeout fires, so this method must not be
            // called on the main thread.
            val response: Response? = client.newCall(request).execute()
            if (response == null) {
                log("fromOKHttp: response null")
                return null
            }
            if (!response.isSuccessful){
                log("fromOKHttp: response code=%d, success=%b", response.code, response.isSuccessful)
                // A failed response is never handed out, so it is closed here to release its
                // connection.
                response.close()
                return null
            }
            // The response stays open; the caller owns the returned stream, and closing it
            // releases the response.
            return response.body!!.byteStream()
        }
        catch (e: MalformedURLException) {
            Log2.logSevere(e)
        }
        catch (e: IOException) {
            Log2.logSevere(e)
        }
        return null
    }

    /**
     * Formats with String.format after adding the class prefix, so the specifiers in format must
     * match the types of args.
     */
    private fun log(format: String, vararg args: Any?) {
        Log2.info(String.format("OkHttpUtil: " + format, *args))
    }
}
