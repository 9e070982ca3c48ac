/*
 * Holds one showcase group's id, local flags and server model; read fills all three from a
 * database row on the main thread.
 */
package yo.lib.mp.model.landscape.showcase

import app.util.ThreadChecks
import options.GroupEntity
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class GroupModel {
    var groupId: Long = 0
    var localModel = LocalGroupModel()
    lateinit var serverModel: ServerGroupModel
    fun read(serverModel : ServerGroupModel, entity: GroupEntity) {
        ThreadChecks.checkMainThread()
        // The !! throws if parsing yields null, so a bad row leaves every field of this model
        // unchanged.
        val json : JsonElement = JsonUtil.parseJson(entity.localJson)!!
        localModel = LocalGroupModel.fromJson(json)
        groupId = entity.groupId
        this.serverModel = serverModel
    }
}
