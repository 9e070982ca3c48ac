package report

import android.os.Handler
import android.os.Looper
import app.http.HttpClientHolder
import app.log.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Response
import yo.lib.mp.model.server.YoServer
import java.io.IOException

/**
 * Posts the weather a user observed to the app's server (request=report_weather on the server
 * script) and tells the callback, on the main thread, whether the server took it.
 */
class WeatherReportSender {
    private var callback: ((Boolean) -> Unit)? = null

    /** The report in flight; cancelling it leaves the callback untold. */
    class Request(private val call: Call) {
        fun cancel() {
            call.cancel()
        }
    }

    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }

    fun send(params: Map<String, String>): Request {
        val body = FormBody.Builder().apply {
            for ((key, value) in params) add(key, value)
        }.build()
        val request = okhttp3.Request.Builder()
            .url(YoServer.serverScriptUrl + "?request=report_weather")
            .post(body)
            .build()
        val call = HttpClientHolder.client.newCall(request)
        val handler = Handler(Looper.getMainLooper())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.i(TAG, "send failed: $e")
                if (!call.isCanceled()) handler.post { callback?.invoke(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.use { it.isSuccessful }
                handler.post { callback?.invoke(success) }
            }
        })
        return Request(call)
    }

    private companion object {
        const val TAG = "WeatherReportSender"
    }
}
