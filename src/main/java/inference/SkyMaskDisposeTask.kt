/*
 * Tells the ML server that a sky-mask inference result is finished by posting an empty body to a
 * done path built from the task and file ids. Success is only logged and nothing is returned. Any
 * exception from the call is caught and logged, so callers never see a failure.
 */
package inference

import app.common.App
import app.common.Log2
import app.http.HttpClientHolder
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.ml.InferenceTaskParams

class SkyMaskDisposeTask(private val taskParams: InferenceTaskParams) : CoroutineTask(App.backgroundDispatcher)  {
    override fun doRun() {
        Log2.info("DisposeSkyMaskInferenceResultsTask", "doRun")
        val url = "https://ml.${YoModel.rootDomain}/q_sky_mask" + "/" + taskParams.taskId + "/" + taskParams.fileId + "/" + "done"
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        try {
            val response = HttpClientHolder.client.newCall(request).execute()
            Log2.info("DisposeSkyMaskInferenceResultsTask", "doRun: ok=${response.isSuccessful}")
        }
        catch (e: Exception) {
            Log2.logSevere(e)
        }
    }

}
