/*
 * Parses a root parent comment id and its position, together with a success flag. A missing id
 * gives an empty string, a missing position gives -1 and a missing flag gives false.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getInt
import rs.lib.mp.json.getString

class RootParentResponse {
    private var success: Boolean = false
    private var rootParentHex: String = ""
    /**
     * The value is -1 both before parsing and when the key is absent. This lets callers tell an
     * unreported position apart from position 0.
     */
    private var rootParentPosition: Int = -1

    fun setRootParentHex(rootParentHex: String) {
        this.rootParentHex = rootParentHex
    }

    fun getRootParentHex(): String = rootParentHex

    fun setRootParentPosition(rootParentPosition: Int) {
        this.rootParentPosition = rootParentPosition
    }

    fun setSuccess(success: Boolean) {
        this.success = success
    }

    companion object RootParentResponseParser {
        fun parse(json: JsonObject): RootParentResponse {
            val result = RootParentResponse()
            result.setRootParentHex(json.getString("rootParentHex") ?: "")
            result.setRootParentPosition(json.getInt("rootParentPosition", -1))
            result.setSuccess(json.getBoolean("success", false))
            return result
        }
    }

}
