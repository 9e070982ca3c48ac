/*
 * Parses a response that lists banned commenters into a success flag and a list of CommenterInfo
 * entries. Only success is read here, so the message inherited from ApiResponse stays null.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getArray
import rs.lib.mp.json.getBoolean

class BannedCommentersResponse: ApiResponse() {
    private var bannedCommenters: List<CommenterInfo> = listOf()

    fun setBannedCommenters(bannedCommenters: List<CommenterInfo>) {
        this.bannedCommenters = bannedCommenters
    }

    fun getBannedCommenters(): List<CommenterInfo> = bannedCommenters

    companion object BannedCommentersParser {
        fun parse(json: JsonObject): BannedCommentersResponse {
            val result = BannedCommentersResponse()
            result.setSuccess(json.getBoolean("success", false))
            val list = mutableListOf<CommenterInfo>()
            // A missing array leaves the list empty. Otherwise each element is parsed by
            // CommenterInfo.parse, and the list keeps the array's order.
            json.getArray("bannedCommenters")?.forEach {
                list.add(CommenterInfo.parse(it))
            }
            result.setBannedCommenters(list)
            return result
        }
    }
}
