/*
 * Holds one server reply about an inference job: estimated processing time, job ids, and an
 * optional status and error code. parseJson builds it from JSON and returns null when the ids are
 * missing.
 */
package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class SkyMaskInferenceTaskStatus (
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val errorCode: String?,
    val status: String?) {

    override fun toString(): String {
        return "time=$processingTime, $taskParams, e=$errorCode, s=$status"
    }

    companion object {
        const val ERROR_SKY_NOT_FOUND = "sky_not_found"

        fun parseJson(json: JsonElement?): SkyMaskInferenceTaskStatus? {
            // A missing estimate defaults to 1000 ms, so the caller still waits one second before
            // polling.
            val processingTime = JsonUtil.getLong(json, "estimated_processing_time_in_milliseconds", 1000)

            val fileId = JsonUtil.getString(json, "file_id")

            ?: return null

            // -1 stands for a missing task id; such a reply yields null, as a missing file_id
            // does.
            val taskId = JsonUtil.getLong(json, "task_id", -1)

            if (taskId == -1L) return null

            val taskParams = InferenceTaskParams(fileId, taskId)

            val status = JsonUtil.getString(json, "status")

            val errorCode = JsonUtil.getString(json, "error_code")

            return SkyMaskInferenceTaskStatus(processingTime, taskParams, errorCode, status)
        }
    }
}
