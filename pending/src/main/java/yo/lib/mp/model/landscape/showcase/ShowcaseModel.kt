package yo.lib.mp.model.landscape.showcase

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import app.util.ThreadChecks

import options.GroupEntity
import options.ShowcaseEntity

import java.util.ArrayList
import java.util.HashMap

import rs.lib.mp.json.JsonUtil

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class ShowcaseModel {
    var id: Long = 0
    lateinit var serverModel: ServerShowcaseModel

    var groups: List<GroupModel> = ArrayList()
    var timestamp: Long = 0L
    var groupCount: Long = 0
    var versionCheckTimestamp: Long = 0L
    private val shortIdToLandscapeModel: MutableMap<Int, ShowcaseLandscapeModel> = HashMap()

    // raw server json that serverModel was parsed from
    lateinit var serverJsonString: String

    fun isLoaded(): Boolean {
        ThreadChecks.check()
        return this::serverModel.isInitialized
    }

    fun isVersionCheckTimedOut(): Boolean {
        ThreadChecks.check()
        // One hour in debug builds, one day otherwise, in milliseconds.
        val timeout = if (DebugFlags.isDebug) 3600000L else 86400000L
        return App.now() - versionCheckTimestamp > timeout
    }

    fun read(entity: ShowcaseEntity, groupEntities: List<GroupEntity>) {
        ThreadChecks.check()
        id = entity.id
        timestamp = TimeFormat.parse(entity.timestamp)
        groupCount = entity.groupCount
        versionCheckTimestamp = entity.versionCheckTimestamp
        // With no stored json the method returns early: serverModel stays unset, isLoaded() stays
        // false and groups keep their previous value.
        serverJsonString = entity.serverJson ?: return
        val showcaseJson = try {
            JsonUtil.parse(serverJsonString)
        } catch (e: Exception) {
            CrashReporter.setStringKey("text", serverJsonString)
            throw e
        }

        serverModel = ServerShowcaseModel.fromJson(showcaseJson!!)
        val groups = ArrayList<GroupModel>().also { this.groups = it }
        for (groupEntity in groupEntities) {
            val groupModel = GroupModel()
            // Stored groups that the server json no longer lists are dropped.
            val serverGroupModel = serverModel.groupMap()[groupEntity.groupId]
            if (serverGroupModel != null) {
                groupModel.read(serverGroupModel, groupEntity)
                groups.add(groupModel)
            }
        }

        updateLandscapeMap()
    }

    fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
        ThreadChecks.check()
        this.serverJsonString = serverJsonString
        this.serverModel = serverModel
        this.timestamp = TimeFormat.parse(serverModel.versionTimestamp)
        groupCount = serverModel.totalGroupCount.toLong()
        val now = App.now()
        var newIds = ArrayList<Int>()
        val localGroups = groups
        val newGroups = ArrayList<GroupModel>()
        groups = newGroups
        for (serverGroupModel in serverModel.groups) {
            val groupModel = GroupModel()
            groupModel.groupId = serverGroupModel.id
            groupModel.serverModel = serverGroupModel
            // Must run before updateLandscapeMap below: collectNewLandscapeIds compares against
            // the map still built from the previous groups, so only ids absent from it count as
            // new.
            var localGroup = localGroups.find { it -> groupModel.groupId == it.groupId }
            if (localGroup != null) {
                groupModel.localModel = localGroup.localModel
                newIds.addAll(collectNewLandscapeIds(serverGroupModel))
            } else {
                // On a first load, with no local groups, nothing is flagged new, so a fresh
                // install does not mark every group.
                if (!localGroups.isEmpty()) {
                    val localModel = groupModel.localModel
                    localModel.timestamp = now
                    groupModel.localModel.isNew = true
                    groupModel.localModel.isNotified = false
                }
            }
            newGroups.add(groupModel)
        }

        updateLandscapeMap()
        Log2.i("ShowcaseModel", "updateWithServerJson: groups=${newGroups.size}")
        if (newIds.isNotEmpty()) {
            // Marking is posted to run later rather than done inline during the update.
            App.threadController.post {
                Log2.i("ShowcaseModel", "updateWithServerJson: new landscapes ${newIds.size}")
                markNewLandscapes(newIds)
            }
        }
    }

    private fun collectNewLandscapeIds(model: ServerGroupModel): List<Int> {
        val list = ArrayList<Int>()
        for (m in model.landscapes) {
            val id = m.id
            if (shortIdToLandscapeModel[id] == null) {
                list.add(id)
            }
        }
        return list
    }

    private fun markNewLandscapes(list: List<Int>) {
        val now = App.now()
        for (shortId in list) {
            // The map keys are short ids; the landscape info collection is keyed by the resolved
            // whole id, and a missing entry is created first.
            val wholeId = LandscapeServer.resolvePhotoLandscapeId(shortId.toString())
            var info = LandscapeInfoCollection.getOrNull(wholeId)
            if (info == null) {
                info = LandscapeInfo(wholeId)
                LandscapeInfoCollection.put(info)
            }
            Log2.d("New landscape found in ShowcaseModel, shortId=$shortId")
            info.isNew = true
            info.isNotified = false
            info.timestamp = now
        }
    }

    private fun updateLandscapeMap() {
        // Rebuilt from scratch so ids from removed groups disappear; a later group overwrites an
        // earlier one sharing an id.
        shortIdToLandscapeModel.clear()
        for (groupModel in groups) {
            val groupServerModel = groupModel.serverModel
            for (i in 0 until groupServerModel.landscapes.size) {
                val model = groupServerModel.landscapes[i]
                shortIdToLandscapeModel[model.id] = model
            }
        }
    }
}
