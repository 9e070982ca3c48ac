/*
 * Reports sky-mask inference timings and failures: step durations are written to the log, while
 * wait times and error causes are sent as analytics events with one string property each.
 */
package yo.lib.mp.model.server.ml

import app.common.Log2
import app.diagnostics.Analytics2

object InferenceAnalytics {

    fun logInferenceExecutionTime(step: String, milliseconds: Long) {
        Log2.info("server_sky_inference: ${step} $milliseconds ms")
    }


    fun logServerInferenceWaitTimeInMillis(milliseconds: Long) {
        val properties = hashMapOf("time_msec" to milliseconds.toString())
        Analytics2.logEvent("server_sky_inference_time", properties)
    }

    fun logServerInferenceError(cause: String) {
        val properties = hashMapOf("cause" to cause)
        Analytics2.logEvent("server_sky_inference_error", properties)
    }

}
