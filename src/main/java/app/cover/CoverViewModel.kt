/*
 * Drives a cover screen for one landscape item. It parses the item from view arguments, picks a
 * cover URL and an optional thumbnail URL based on the kind of landscape id, and hands them to
 * callbacks that the view assigns. It also publishes manifest details (photo author, night view,
 * water) through signals. Control runs from onViewCreated to load, which asks ensureLandscapeInfo
 * for manifest data and then fires the callbacks. Updates that arrive while loading set
 * reloadPending, and onCoverLoaded replays them.
 */
package app.cover

import androidx.lifecycle.ViewModel
import app.common.Log2
import net.AwinHost
import app.pritavan.LandscapeItem
import app.util.Bundle2
import app.util.ThreadChecks
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.event.fromLambda
import rs.lib.mp.file.FilePath
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel : ViewModel() {
    companion object {
        private const val TAG = "CoverViewModel"
    }

    /**
     * Set only by populateLandscapeInfo when the default view has a non-empty photo author.
     * invokePhotoCallback does nothing while it is null.
     */
    private var photoCallback: (() -> Unit)? = null

    /**
     * These callbacks are lateinit, so the view must assign them before onViewCreated or
     * onItemUpdated runs load. Otherwise the first access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var onLoadCover: (String) -> Unit
    lateinit var onLoadCoverForItem: (LandscapeItem) -> Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (String) -> String
    lateinit var onOpenUrl: (String) -> Unit

    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Set when onItemUpdated arrives mid-load. onCoverLoaded reads it to decide whether to call
     * load again.
     */
    private var reloadPending = false

    private val isLoadingSignal = ValueSignal(false)
    private val isBusySignal = ValueSignal(false)
    val isLoading: ValueSignal<Boolean> get() = isLoadingSignal
    val isBusy: ValueSignal<Boolean> get() = isBusySignal
    @JvmField
    val photoAuthor = ValueSignal<String?>(null)
    @JvmField
    val hasNightView = ValueSignal(false)
    @JvmField
    val hasWater = ValueSignal(false)

    lateinit var landscapeItem: LandscapeItem
        private set

    private fun populateLandscapeInfo(info: LandscapeInfo) {
        // When there is no manifest, every signal keeps whatever value it held before.
        if (!info.hasManifest) {
            Log2.warning("populateLandscapeInfo: manifest NOT loaded")
            return
        }
        val photoAuthor = info.manifest.defaultView.photoAuthor
        this.photoAuthor.value = photoAuthor
        if (!photoAuthor.isNullOrEmpty()) {
            val photoUrl = info.manifest.defaultView.photoUrl
            // The URL is captured now, so a later manifest replaces it only by assigning a new
            // callback. A null photoUrl makes the callback do nothing.
            photoCallback = {
                photoUrl?.let { onOpenUrl.invoke(it) }
            }
        }
        hasNightView.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        hasWater.value = info.manifest.defaultView.water != null
    }

    private fun cancelManifestLoad() {
        manifestLoadTask?.let {
            // Listeners are cleared before cancelling so the finish handler cannot populate
            // signals for a load that was abandoned.
            it.onFinishSignal.clear2()
            it.cancel()
            manifestLoadTask = null
        }
    }

    private fun load() {
        Log2.info(TAG, "load: $landscapeItem")
        // A second call while loading throws IllegalStateException. onItemUpdated avoids this by
        // deferring through reloadPending.
        check(!isLoadingSignal.value) { "Already loading" }
        ThreadChecks.checkMainThread()
        setIsLoading(true)
        reloadPending = false
        var detailsUrl: String? = null
        // For non-native ids this only starts the asynchronous manifest task. The cover is
        // requested below without waiting for it.
        ensureLandscapeInfo()
        when {
            LandscapeInfo.isRemote(landscapeItem.landscapeId) -> {
                val url = LandscapeServer.createFileDownloadUri(
                    landscapeItem.landscapeId,
                    "photo.jpg"
                )
                val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                val filePath = FilePath(
                    dir.path, AwinHost.encodeFileName(url)
                )
                detailsUrl = "file://${filePath.path}"
            }

            // Local and content-URL items are loaded by the view itself. Returning here skips the
            // thumbnail and onLoadCover, and leaves isLoading true.
            LandscapeInfo.isLocal(landscapeItem.landscapeId) ||
                    LandscapeInfo.isContentUrl(landscapeItem.landscapeId) -> {
                onLoadCoverForItem.invoke(landscapeItem)
                return
            }

            LandscapeInfo.isNative(landscapeItem.landscapeId) -> {
                detailsUrl = LandscapeServer.createNativeLandscapeCoverDownloadUri(NativeLandscapeIds.findShortId(landscapeItem.landscapeId))
            }
        }

        // If the id matches none of the branches above, detailsUrl stays null and this throws
        // IllegalStateException.
        val coverUrl = checkNotNull(detailsUrl)
        if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            val shortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
            val uri = nativeLandscapeThumbnailUriFactory.invoke(shortId)
            onLoadThumbnail.invoke(uri)
        } else if (LandscapeInfo.isRemote(landscapeItem.landscapeId)) {
            // A remote item without a thumbnail URL passes an empty string rather than skipping
            // the callback.
            onLoadThumbnail.invoke(landscapeItem.thumbnailUrl ?: "")
        }
        onLoadCover.invoke(coverUrl)
    }

    private fun ensureLandscapeInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            loadManifest()
        } else {
            val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (info != null) {
                populateLandscapeInfo(info)
            }
        }
    }

    private fun loadManifest() {
        // Only one manifest task runs at a time. A call made while one is pending starts nothing
        // new.
        if (manifestLoadTask != null) {
            return
        }
        val t = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        t.onFinishSignal.add(fromLambda {
            if (t.isSuccess) {
                val info = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
                if (info != null) {
                    // An info object already attached to the item is kept and not replaced.
                    if (landscapeItem.info == null) {
                        landscapeItem.info = info
                    }
                    populateLandscapeInfo(info)
                }
            }
            // Clearing the task lets the next loadManifest call start a fresh one.
            manifestLoadTask = null
        })
        manifestLoadTask = t
        t.start()
    }

    fun setIsLoading(value: Boolean) {
        // Repeated values are ignored, so observers and the log see only real changes.
        if (value == isLoadingSignal.value) return
        isLoadingSignal.value = value
        Log2.info(TAG, "setIsLoading: $value")
    }

    override fun onCleared() {
        // The task is cancelled first so its finish handler cannot write into signals that are
        // being cleared.
        cancelManifestLoad()
        isLoadingSignal.clear2()
        isBusySignal.clear2()
        photoAuthor.clear2()
        hasNightView.clear2()
    }

    fun onCoverLoaded() {
        Log2.info(TAG, "onCoverLoaded: isReloadPending=$reloadPending")
        if (reloadPending) {
            load()
        }
    }

    fun onItemUpdated(item: LandscapeItem) {
        Log2.info(TAG, "onItemUpdated: item=$item")
        landscapeItem = item
        // For example, if the item changes while the first cover is still loading, nothing starts
        // now. onCoverLoaded later sees reloadPending and loads the new item.
        if (isLoadingSignal.value) {
            // Reload once the current cover has finished loading
            reloadPending = true
            return
        }

        load()
    }

    fun onLandscapeInfoUpdated(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    fun openLandscape() {
        // This throws IllegalStateException while isBusy is true.
        check(!isBusySignal.value)
        onLoadCoverForItem.invoke(landscapeItem)
    }

    fun onViewCreated(args: Bundle2) {
        // The item arrives as a JSON string under the "item" key. Cached info, when present, is
        // attached before loading.
        var item = LandscapeItem.fromJson(JsonUtil.parse(args.getString("item")))
        val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
        if (info != null) {
            item.info = info
        }

        landscapeItem = item
        Log2.info(TAG, "onViewCreated: item=$landscapeItem")
        check(!landscapeItem.isPlaceholder)
        // If a load is already in flight, it is left running instead of being started again.
        if (isLoadingSignal.value) {
            return
        }
        reloadPending = false
        load()
    }

    fun cancelPendingLoad() {
        cancelManifestLoad()
    }

    fun invokePhotoCallback() {
        photoCallback?.invoke()
    }

}
