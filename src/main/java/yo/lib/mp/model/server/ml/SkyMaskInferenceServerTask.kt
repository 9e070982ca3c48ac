/*
 * Obtains a sky mask for a photo from the ML server, either by uploading the photo or by polling
 * an existing server job given its ids. The upload or download child task decodes the reply into a
 * DownloadMaskResult holding either mask bytes or a task status. A status starts a DelayTask for
 * the server's estimated processing time, after which the mask is downloaded again. This loop
 * repeats until mask bytes arrive, the server reports "failed", or too many status replies have
 * been counted. inferenceTaskStatus holds the latest status and supplies the ids for each
 * download.
 */
package yo.lib.mp.model.server.ml

import app.common.App
import app.common.Log2
import app.http.ByteArrayTask
import app.http.MultipartFormTask
import app.http.ResponseInfo
import app.http.TaskFactory
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DelayTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class SkyMaskInferenceServerTask: CompositeTask {

    /**
     * Set only by the photo constructor; in doInit it takes precedence over taskParams.
     */
    private var photoBytes: ByteArray? = null

    /**
     * Ids of an existing server job; doInit uses them only when no photo bytes are given.
     */
    private var taskParams: InferenceTaskParams? = null

    /**
     * Latest status from the server; each mask download reads its file and task ids from here, so
     * it must be set before submitDownloadMaskTask runs.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set

    private var  waitTask: Task? = null

    private var  downloadTask: ByteArrayTask? = null
    /**
     * Mask image bytes, filled once the server answers with an image content type.
     */
    var mask: ByteArray? = null
        private set
    /**
     * Counts download replies that carried a status instead of a mask; replies to the upload are
     * not counted.
     */
    private var maskDownloadWaitResponseCount = 0

    /**
     * Recorded in doInit so doFinish can log the total elapsed time.
     */
    private var taskStartTime: Long = 0

    private var testMaskDownloadError = false


    constructor(): super()

    constructor(photoBytes: ByteArray): this() {
        this.photoBytes = photoBytes
        this.taskParams = null
    }

    constructor(taskParams: InferenceTaskParams): this() {
        photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * A null result, which the processor leaves when the JSON cannot be parsed, ends the task with
     * a mask download error; a result with neither a status nor a mask does the same.
     */
    internal fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        Log2.debug(TAG, "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(
                RsError("maskDownloadError", null)
            )
            return
        }
        // A status reply is checked before mask bytes, and it is counted before handleTaskStatus
        // compares the count with the limit.
        if (result?.taskStatus != null)
        {
            maskDownloadWaitResponseCount++
            handleTaskStatus(result.taskStatus!!)
            return
        }
        if (result?.maskBytes != null) {
            mask = result.maskBytes
            return
        }
        errorFinishThreadSafe(RsError("maskDownloadError", null))
    }


    /**
     * Must run on the thread checked by the app's thread controller, so it calls errorFinish
     * directly. Example with the limit of 5: download replies one to five each schedule another
     * wait, and the sixth raises the count to 6 and ends the task with a mask download error.
     */
    private fun handleTaskStatus(taskStatus: SkyMaskInferenceTaskStatus) {
        App.threadController().checkThread()
        val requestCount = maskDownloadWaitResponseCount
        Log2.debug(TAG, "handleTaskStatus: status=$taskStatus, requestCount=$requestCount")
        if (taskStatus.status == "failed") {
            errorFinish(RsError("inferenceError", taskStatus.errorCode, null))
            return
        }

        // Gives up after too many "still processing" responses
        if (maskDownloadWaitResponseCount > COUPON_MAX_COUNT) {
                InferenceAnalytics.logServerInferenceError("coupons_$COUPON_MAX_COUNT")
                errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null))
                return
        }
        // Only a status that passes both checks replaces the stored one, so the next download uses
        // its ids.
        inferenceTaskStatus = taskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)

        submitWaitTask(taskStatus!!.processingTime)
    }


    /**
     * Logs the time since doInit on every finish, after the base class has handled it.
     */
    protected override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        InferenceAnalytics.logInferenceExecutionTime("total", App.currentTimeMs() - taskStartTime)
    }

    protected override fun doInit() {
        taskStartTime = App.currentTimeMs()
        if (photoBytes != null)
        {
            submitUploadPhotoTask()
            return
        }
        if (taskParams != null) {
            // Wraps the given ids in a status with processing time 1 and no error or status, so
            // the download path can read them as it would a server reply.
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, checkNotNull(taskParams), null, null)
            submitDownloadMaskTask()
            return
        }
        // Reached only through the no-argument constructor, which supplies neither a photo nor job
        // ids.
        throw Error("Not implemented")
    }

    private fun submitWaitTask(waitTimeMillis: Long) {
        Log2.debug(TAG, "submitWaitTask: $waitTimeMillis (${waitTimeMillis/1000} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", waitTimeMillis)
        // The delay is capped at one minute: a 90000 ms estimate waits 60000 ms, while the
        // uncapped value is what gets logged.
        val task = DelayTask(waitTimeMillis.coerceAtMost(60000L))

        task.onFinishSignal.add {
           onWaitTaskFinish()
        }
        waitTask = task
        add(task)
    }



    private fun onWaitTaskFinish() {
        Log2.debug(TAG, "onWaitTaskFinish")
        // A cancel during the delay stops the loop here, before another download starts.
        if (isCancelled()) return

        if (testMaskDownloadError) {
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null))
            return
        }
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        Log2.debug(TAG, "submitDownloadMaskTask")
        // doInit and both status handlers set inferenceTaskStatus before a download is submitted.
        val taskParams = inferenceTaskStatus?.taskParams ?: throw IllegalStateException("Required value was null.")
        var url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask"
        // For task 42 and file "abc" the path ends in /q_sky_mask/42/abc.
        url += "/${taskParams.taskId}"
        url += "/${taskParams.fileId}"

        val task = TaskFactory.createBinaryTask(url)
        // The processor parses the body and keeps its result for the finish callback below.
        val processor = MaskDownloadProcessor(task)
        task.response = processor
        task.setOnFinishCallbackFun {
            // On a transport error the failure is only reported to analytics here. A cancelled
            // download leaves the result unhandled.
            if (task.error != null) {
                InferenceAnalytics.logServerInferenceError("downloadMask")
                return@setOnFinishCallbackFun
            }
            if (!task.isSuccess) return@setOnFinishCallbackFun
            // processor.result may be null here, which handleDownloadMaskResult treats as an
            // error.
            handleDownloadMaskResult(processor.result)
        }
        downloadTask = task
        add(task, true)
    }


    /**
     * Uploads the photo as a multipart form. The response is either the mask image
     * or a JSON task status.
     */
    private fun submitUploadPhotoTask() {
        Log2.debug(TAG, "submitUploadPhotoTask:")
        // The upload goes to the base endpoint with the client id as a query parameter, whereas
        // download URLs carry the job ids in the path.
        var url = YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/q_sky_mask?cid=${YoServer.clientId}"
        var task = TaskFactory.createUploadTask(url)
        task.parts.put("k_blur", "1")
        task.parts.put("s_blur", "1")
        val photoBytes = this.photoBytes ?: throw IllegalStateException("Required value was null.")
        task.parts["file"] = MultipartFormTask.FormPart(
            "photo.jpg", "image/jpeg",  photoBytes)
        task.setOnFinishCallbackFun {
            // A missing response body ends the task through onUploadPhotoError.
            val responseBytes = task.responseBytes
            if (responseBytes == null) {
               onUploadPhotoError()
               return@setOnFinishCallbackFun
            }
            val contentType = task.contentType
            val result: DownloadMaskResult?
            if (contentType?.startsWith("image") == true) {
               InferenceAnalytics.logInferenceExecutionTime("mask download", App.currentTimeMs() - task.startMs)

               // The optional header gives the server-side inference time; a missing or
               // non-numeric value is simply not logged.
               val header = task.headers["X-Task-Processing-Time"]
               if (header != null) {
                  val longNumber = header.toLongOrNull()
                   if (longNumber != null) {
                       InferenceAnalytics.logInferenceExecutionTime("inference", longNumber)
                   }
               }

                result = DownloadMaskResult()
               result.maskBytes = responseBytes
            } else {
                // A JSON status that fails to parse ends the task with a localized generic error
                // instead of reaching handleUploadPhotoResult.
                if (contentType?.startsWith("json") == true) {
                    val string = responseBytes.decodeToString()
                    val json = JsonUtil.parse(string)
                    val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                    if (taskStatus == null) {
                        InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                        errorFinish(RsError("error", Localizer.translate("Error")))
                        return@setOnFinishCallbackFun
                    }
                    result = DownloadMaskResult()
                    result.taskStatus = taskStatus
                } else {
                    // Any other content type, including none, throws from inside the callback.
                    throw IllegalStateException("Unexpected response type=$contentType")
                }
            }
            handleUploadPhotoResult(result)
        }
        add(task, true)
    }


    /**
     * Unlike the download path, a status received here is not counted toward the retry limit.
     */
    internal fun handleUploadPhotoResult(result: DownloadMaskResult) {
        Log2.debug(TAG, "handleUploadPhotoResult: $result")
        if (result.maskBytes != null) {
            mask = result.maskBytes
            return
        }

        // Cancellation is checked only after the mask case, so a received mask is stored even when
        // the task was cancelled.
        if (isCancelled()) return

        // A result with neither a mask nor a status is ignored without an error.
        val taskStatus = result.taskStatus ?: return
        if ("failed" == taskStatus.status) {
            errorFinishThreadSafe(RsError("inferenceError", taskStatus.errorCode, null))
            return
        }
        inferenceTaskStatus = taskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
        submitWaitTask(taskStatus.processingTime)
    }


    internal fun onUploadPhotoError() {
        Log2.debug(TAG, "onUploadPhotoError:")
        errorFinishThreadSafe(RsError("error", null))
    }


    /**
     * Response handler for mask downloads; it sets result to mask bytes or a parsed status, or
     * leaves it null when the JSON does not parse.
     */
    private class MaskDownloadProcessor(val task: ByteArrayTask): ResponseInfo() {

        public var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            // Both the content type and the headers must be known when the body is processed;
            // otherwise it throws.
            val contentType = task.contentType ?: throw IllegalStateException("Required value was null.")
            val headers = task.responseHeaders ?: throw IllegalStateException("Required value was null.")
            if (contentType.startsWith("image")) {
                val header = headers.get("X-Task-Processing-Time")
                if (header != null) {
                    val longNumber = header.toLongOrNull()
                    if (longNumber != null) {
                        InferenceAnalytics.logInferenceExecutionTime("inference", longNumber)
                    }
                }
                result = DownloadMaskResult()
                result!!.maskBytes = data
                return
            }

            if (contentType.startsWith("json")) {
                val string = data.decodeToString()
                val json = JsonUtil.parse(string)
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }
                result = DownloadMaskResult()
                result!!.taskStatus = taskStatus
                return
            }

            // An unrecognized content type throws rather than leaving result null.
            throw IllegalStateException("Unexpected data type: $contentType")
        }
    }

    companion object {
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"

        const val ID_INFERENCE_ERROR = "inferenceError"

        /**
         * Limit on counted status replies from downloads; going past it gives up with
         * ID_MASK_DOWNLOAD_ERROR.
         */
        private const val COUPON_MAX_COUNT = 5

        private const val TAG = "SkyMaskInferenceServerTask"
    }
}
