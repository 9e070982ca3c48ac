/*
 * Identifies one server inference job by file id and task id, with a compact form for logs.
 */
package yo.lib.mp.model.server.ml

class InferenceTaskParams(val fileId: String, val taskId: Long) {

    override fun toString(): String {
        return "f=$fileId, t=$taskId"
    }
}
