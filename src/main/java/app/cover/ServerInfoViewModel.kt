/*
 * Loads a landscape's server info and sends like or dislike requests, reporting progress to two
 * listeners as loading and idle states. initFromArgs must run first: it rebuilds the item from
 * JSON, attaches shared info and starts the download. Each task field doubles as an in-flight
 * guard and is cleared in its finish callback; dispose cancels both tasks.
 */
package app.cover

import app.common.DebugFlags
import app.common.Log2
import app.data.result.LoadState
import app.pritavan.LandscapeItem
import app.util.Bundle2
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import viewmodel.BaseViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class ServerInfoViewModel: BaseViewModel() {
    lateinit var landscapeItem: LandscapeItem
        private set
    var stateListener: ((LoadState) -> Unit)? = null
    var actionListener: ((LoadState) -> Unit)? = null
    private var serverInfo: ServerLandscapeInfo? = null

    private var likeTask: Task? = null
    private var loadTask: Task? = null

    fun initFromArgs(args: Bundle2) {
        // The argument holds the item serialized as JSON; a missing key throws
        // IllegalArgumentException here.
        val itemId = requireNotNull(args.getString("item"))
        val item = LandscapeItem.fromJson(JsonUtil.parse(itemId))
        // Reuses the collection's info when present so other holders share the same object;
        // otherwise a new one is registered.
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: run {
            LandscapeInfo(item.landscapeId).also { LandscapeInfoCollection.put(it) }
        }
        item.info = info
        landscapeItem = item
        loadServerInfo()
    }

    private fun loadServerInfo() {
        Log2.i("PritaVan::ServerInfoViewModel", "loadServerInfo: $landscapeItem")
        // A load already in flight is not restarted; the listener is just told loading again.
        if (loadTask != null) {
            stateListener?.invoke(LoadState.loading())
            return
        }
        if (serverInfo != null) {
            stateListener?.invoke(LoadState.idle())
            return
        }
        stateListener?.invoke(LoadState.loading())

        val url = "${infoUrl}?lid=${LandscapeServer.getShortId(landscapeItem.landscapeId)}"

        val task = JsonDownloadTask(url)
        task.onFinishSignal.add {
            val jsonObject = task.jsonObject
            if (jsonObject != null) {
                val serverInfo = ServerLandscapeInfo.fromServerJson(jsonObject)
                val info = checkNotNull(landscapeItem.info)
                // Keep the premium flag from the previously known server info
                info.serverInfo?.let {
                    serverInfo.isPremium = it.isPremium
                }
                info.serverInfo = serverInfo
                info.invalidateAll()
                info.apply()
            }
            // Cleared whether or not JSON arrived, so a failed download still ends in idle and
            // allows a later load.
            loadTask = null
            stateListener?.invoke(LoadState.idle())
        }
        loadTask = task
        task.start()
    }

    fun reset() {
        dispose()
    }

    override fun dispose() {
        stateListener = null
        actionListener = null

        likeTask?.let {
            // Handlers are removed first so the finish callback, which clears fields and notifies
            // listeners, does not run for this task.
            it.onFinishSignal.removeAll()
            it.cancel()
            likeTask = null
        }
        loadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            loadTask = null
        }
    }

    /**
     * Only items outside the native and author categories accept likes; for categoryId native this
     * returns false.
     */
    fun canBeLiked(): Boolean = "native" != landscapeItem.categoryId && "author" != landscapeItem.categoryId

    fun sendLike(isLike: Boolean) {
        // Only one like request may run at a time; calling again before the first finishes throws
        // IllegalStateException.
        check(likeTask == null)
        actionListener?.invoke(LoadState.loading())
        val url = "${if (isLike) likeUrl else dislikeUrl}?cid=${YoServer.clientId}&lid=${LandscapeServer.getShortId(landscapeItem.landscapeId)}"
        val task = JsonDownloadTask(url)
        task.onFinishSignal.add {
            // A non-object response, including null, skips the update but still returns the
            // listener to idle.
            val element = task.json
            if (element is JsonObject) {
                val info = checkNotNull(landscapeItem.info)
                val serverInfoDelta = ServerLandscapeInfo.fromServerJson(element)
                if (isLike) {
                    info.like()
                }
                else {
                    info.disLike()
                }
                if (DebugFlags.isDebug
                    && info.serverInfo == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val serverInfo = info.serverInfo ?: ServerLandscapeInfo()
                // Only the likes count is taken from the response, and other server fields stay as
                // they were.
                serverInfo.likesCount = serverInfoDelta.likesCount
                info.serverInfo = serverInfo
                info.invalidateAll()
                info.apply()
            }
            likeTask = null
            actionListener?.invoke(LoadState.idle())
        }
        likeTask = task
        task.start()
    }

    companion object {
        private val baseUrl = "${LandscapeServer.URL}/api/"
        private val infoUrl = "${baseUrl}landscape_info"
        private val likeUrl = "${baseUrl}like"
        private val dislikeUrl = "${baseUrl}dislike"
    }
}
