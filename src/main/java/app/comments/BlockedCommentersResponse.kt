/*
 * Parses a response that lists blocked commenters into a success flag and CommenterInfo entries.
 * It mirrors the banned-commenters parser, and the inherited message is never set, so it stays
 * null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getArray
import rs.lib.mp.json.getBoolean

class BlockedCommentersResponse: ApiResponse() {
    private var blockedCommenters: List<CommenterInfo> = listOf()

    fun setBlockedCommenters(blockedCommenters: List<CommenterInfo>) {
        this.blockedCommenters = blockedCommenters
    }

    fun getBlockedCommenters(): List<CommenterInfo> = blockedCommenters

    companion object BlockedCommentersParser {
        fun parse(json: JsonObject): BlockedCommentersResponse {
            val result = BlockedCommentersResponse()
            result.setSuccess(json.getBoolean("success", false))
            val list = mutableListOf<CommenterInfo>()
            // If the blockedCommenters key is absent, the result is an empty list, never null.
            // Elements are parsed in array order.
            json.getArray("blockedCommenters")?.forEach {
                list.add(CommenterInfo.parse(it))
            }
            result.setBlockedCommenters(list)
            return result
        }
    }
}
