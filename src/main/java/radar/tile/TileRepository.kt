package radar.tile

import app.common.App
import app.common.DebugFlags
import app.common.logWarning
import app.log2.Log2
import app.tiles.TileParams
import app.util.ThreadChecks
import tiles.TileRequest
import image.ImageUtils
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import request.RequestDispatcher
import request.TileRequestFactory
import yo.lib.mp.model.radar.CapabilitiesData

class TileRepository(
    myRequestManager: RequestDispatcher,
    myRequestFactory: TileRequestFactory
) {

    private val requestManager: RequestDispatcher = myRequestManager
    private val requestFactory: TileRequestFactory = myRequestFactory
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        myRequestManager.setListener(object : RequestDispatcher.RequestListener {
            override fun onRequestReady(request: TileRequest) {
                // The dispatcher callback may arrive off the main thread. Hopping to Main keeps
                // the cache, trackers and pendingRequests on the thread getTile requires.
                scope.launch {
                    Log2.logInfo("YoRadar::TileRepository", "onDownloadFinished: %s", request.params)
                    onDownloadFinished(request)
                    updateWaitingBiggerZoomRequestsTileData(request)
                    updateWaitingSmallerZoomRequestsTileData(request)
                    // The key is removed only after all three updates run. Until then, a new
                    // downloadTile call for the same key returns early instead of submitting
                    // again.
                    pendingRequests.remove(buildKey(request.params))
                }
            }
        })
    }

    /**
     * Lowest supported zoom; tiles above it are downloaded at this zoom and upscaled.
     */
    val zoomThreshold = 4
    private var strategy: TileZoomStrategy = ZoomStrategyImpl()
    private var cache: TileCache = TileCacheImpl
    private val biggerZoomTracker = TileWaitingTracker()
    private val smallerZoomTracker = TileWaitingTracker()

    /**
     * Synthetic tile shown while tile is being downloaded
     */
    var loadingTileData = ByteArray(0)

    /**
     * Synthetic tile shown on error
     */
    private var errorTileData = ByteArray(0)

    private var listener: TileListener? = null
    private var released = false
    /**
     * Track active requests to avoid firing duplicate requests for the same tile
     */
    private val pendingRequests = HashMap<String, TileRequest>()

    /**
     * Should be set before getTile() is called.
     */
    var capabilities: CapabilitiesData? = null

    fun fetchTile(params: TileParams, listener: TileListener) {
        val tile = getTile(params)
        if (tile != null && tile.isLoaded) {
            // When the request is flagged but the loaded tile is not, the listener is not
            // notified.
            if (params.isFlagged && !tile.params.isFlagged) {
                return
            }
            listener.onTileReady(tile)
        }
    }

    fun removeTile(tileParams: TileParams) {
        cache.remove(tileParams)
    }

    private fun cacheTile(tile: Tile2) {
        cache.put(tile)
    }

    /**
     * Set tile data that should be used in case of errors.
     */
    fun setErrorTileData(errorTileData: ByteArray) {
        this.errorTileData = errorTileData
    }

    fun setListener(listener: TileListener?) {
        this.listener = listener
    }

    private fun onDownloadFinished(request: TileRequest) {

        val loaded = request.isLoaded
        val data = request.data
        val params = request.params
        // This flags the request's own params, so the cached tile records that it came from a real
        // download rather than an upscale. isTileUsable and fetchTile rely on this.
        params.isFlagged = true
        var tile = getCachedTile(params)
        // A failed refresh never replaces an already loaded tile with the error tile. Only the
        // time is refreshed.
        if (!loaded && tile != null && tile.isLoaded) {

            /**
             * If the new tile did not download, but there is already a loaded
             * tile in cache, keep that cached tile and refresh its time.
             */
            tile.updateTime = App.currentTime()
        } else {
            tile = createTile(loaded, data, params)
        }

        // once tile flagged as error or contains non-empty data, notify it to listener
        if (listener != null) {
            listener!!.onTileReady(tile)
        }
    }

    /**
     * In case there are waiting requests, create tiles out of loaded tile.
     */
    private suspend fun updateWaitingBiggerZoomRequestsTileData(request: TileRequest) {
        val loaded = request.isLoaded
        val data = request.data
        val sourceParams = request.params
        val list = biggerZoomTracker.getWaiting(sourceParams) ?: return
        if (list.isEmpty()) {
            return
        }
        // Upscaling runs on the main thread, with the cache and listener. After withContext
        // resumes, removeWaiting runs on Main.
        withContext(Dispatchers.Main) {
            var upscaled = false
            for (index in list.indices) {
                val params = list[index]
                // An error tile is created and cached first. It is only replaced when the
                // threshold download produced non-empty data.
                var tile = createTile(isLoaded = false, null, params)
                val hasBytes = data != null && data.isNotEmpty()
                if (loaded && hasBytes) {
                    upscaled = true
                    // This relies on onDownloadFinished having just cached the source tile. If the
                    // cache evicted it, checkNotNull throws.
                    val sourceTile = checkNotNull(cache[sourceParams])
                    tile = checkNotNull(strategy.upscaleTile(params, sourceTile))
                    removeTile(params)
                    cacheTile(tile)
                }

                // once tile flagged as error or contains non-empty data, notify it to listener
                if (listener != null) {
                    listener!!.onTileReady(tile)
                }
            }
        }
        biggerZoomTracker.removeWaiting(sourceParams)
    }

    private fun updateWaitingSmallerZoomRequestsTileData(request: TileRequest) {
        val params = request.params
        // This only acts when the finished request was a subtile registered under some parent.
        // Other requests return here.
        val parentParams = smallerZoomTracker.getParent(params) ?: return
        val list = smallerZoomTracker.getWaiting(parentParams) ?: return
        var isError = false
        val tiles: MutableCollection<Tile2> = ArrayList()
        var isLoading = false
        for (subParams in list) {
            val tile = getCachedTile(subParams)
            // A subtile that is missing or errored stops the whole parent build. The waiting entry
            // is kept, so a later finished subtile can retry.
            if (tile == null || tile.isError) {
                isError = true
                break
            }
            if (tile.isLoading) {
                isLoading = true
            }
            tiles.add(tile)
        }
        if (isError) {

            // one of the tiles is missing, do not create tile
            return
        }
        Log2.logVerbose(
            "YoRadar::TileRepository",
            "updateWaitingSmallerZoomRequestsTileData: loaded all subtiles for %s",
            parentParams
        )
        var data: ByteArray? = null
        if (!isLoading) {
            Log2.logInfo("YoRadar::TileRepository", "updateWaitingSmallerZoomRequestsTileData: creating tile %s", parentParams)
            val subTiles = getSubTilesAtMinZoom(parentParams)
            val subTileData = subTiles.map { checkNotNull(cache[it]) }
            data = ImageUtils.combine(subTileData)
        }
        // If any subtile is still loading, data stays null, and createTile caches an error tile
        // for the parent.
        val tile = createTile(!isLoading, data, parentParams)
        parentParams.isFlagged = true

        // notify about update
        if (listener != null) {
            listener!!.onTileReady(tile)
        }
        smallerZoomTracker.removeWaiting(parentParams)
    }

    private fun isTileUsable(params: TileParams): Boolean {
        val tile = cache[params] ?: return false
        if (!tile.isLoaded) {
            return false
        }
        // This is false only when the cached tile is unflagged and the request is flagged. In that
        // case a generated tile must not satisfy a request for real data.
        return if (tile.params.isFlagged || params.isFlagged == tile.params.isFlagged) true else false
    }

    private fun isMinZoomReached(params: TileParams): Boolean {
        val capabilitiesData = capabilities
        if (capabilitiesData != null) {
            val imageData = capabilitiesData.getImageData(params.layer.id)
            if (imageData != null) {
                val extent = imageData.extent ?: return true
                // minZoom is the lowest zoom the layer serves. With no capabilities, no image data
                // or no extent, the min zoom is unknown: this returns true, and the tile is
                // downloaded at its own zoom.
                return extent.minZoom <= params.zoom
            }
        }
        return true
    }

    /**
     * Compose a list of child tiles for a given parent at the min zoom supported by the layer.
     */
    private fun getSubTilesAtMinZoom(params: TileParams): List<TileParams> {
        // This must only be called when capabilities, image data and extent are present. Otherwise
        // checkNotNull throws.
        val capabilitiesData = checkNotNull(capabilities)
        val imageData = checkNotNull(capabilitiesData.getImageData(params.layer.id))
        val extent = checkNotNull(imageData.extent)
        val minZoom = extent.minZoom
        return ZoomStrategyImpl.getSubTiles(params, minZoom)
    }

    /**
     * Build a tile of higher zoom based on available tile of lower zoom (parent).
     */
    private fun generateTile(params: TileParams, sourceParams: TileParams): Tile2 {
        val sourceTile = checkNotNull(cache.get(sourceParams))
        val tile: Tile2
        tile = if (sourceTile.isLoaded) {
            Log2.logInfo("YoRadar::TileRepository", "getTile: generating tile for: %s", params)
            checkNotNull(strategy.upscaleTile(params, sourceTile))
        } else {
            Tile2(params, TileState.STATE_ERROR, errorTileData)
        }
        return tile
    }

    private fun createTile(isLoaded: Boolean, data: ByteArray?, params: TileParams): Tile2 {
        var bytes = data
        if (isLoaded) {
            // When isLoaded is true, data must be non-null. On failure the error tile bytes are
            // always used instead.
            checkNotNull(bytes)
        } else {
            bytes = errorTileData
        }
        val tile = Tile2(params, bytes)
        if (isLoaded) {
            tile.loadTime = App.currentTime()
            tile.state = TileState.STATE_LOADED
        } else {
            tile.state = TileState.STATE_ERROR
        }

        // store created tile in cache
        cacheTile(tile)
        return tile
    }

    /**
     * Return tile of higher def that can be used directly to generate requested
     * tile data by cropping, scaling and combining.
     */
    private fun getHigherResTileData(params: TileParams): Tile2? {
        val toNofList = getSubTilesAtMinZoom(params)
        val tiles = ArrayList<Tile2>(toNofList.size)
        var subTilesReady = true
        for (k in toNofList.indices) {
            val subParams = toNofList[k]
            val tile = cache[subParams]

            // stop loop once any tile is missing from cache or not loaded yet
            if (tile == null || !tile.isLoaded || tile.isLoading) {
                subTilesReady = false
                break
            }
            tiles.add(tile)
        }

        // not all tiles ready
        if (!subTilesReady) {
            return null
        }
        val bytes = ImageUtils.combine(tiles)
        Log2.logVerbose("YoRadar::TileRepository", "getHigherResTileData: creating tile %s", params)
        return Tile2(params, bytes)
    }

    private fun downloadTile(params: TileParams) {
        val toNofList: MutableList<TileParams>
        val targetParams: TileParams
        // Unflagged requests above zoomThreshold download only their threshold ancestor, and the
        // result is later upscaled. Flagged requests download at their own zoom.
        if (!params.isFlagged && params.zoom > zoomThreshold) {
            if (listener != null) {
                listener!!.onTileLoading(params)
            }

            // above threshold, download the ancestor tile at threshold zoom
            targetParams = getZoomThresholdParams(params)
            biggerZoomTracker.addWaiting(targetParams, params)
        } else {
            targetParams = params
        }
        // Deduplication is by x, y, zoom and mode. The layer is not part of the key.
        if (pendingRequests.containsKey(buildKey(targetParams))) {
            return
        }
        toNofList = ArrayList()
        toNofList.add(targetParams)
        // Below the layer's minZoom, the target is replaced by the missing subtiles at minZoom.
        // The parent is assembled once they all finish.
        if (!isMinZoomReached(params)) {
            toNofList.clear()
            if (listener != null) {
                listener!!.onTileLoading(params)
            }
            val list = getSubTilesAtMinZoom(params)
            for (k in list.indices) {
                val subParams = list[k]
                subParams.isFlagged = true
                val tile = cache[subParams]
                // Subtiles that are already loaded or pending are skipped. Only newly requested
                // ones are registered as waiting.
                if ((tile == null || !tile.isLoaded) && !pendingRequests.containsKey(buildKey(subParams))) {
                    toNofList.add(subParams)
                    smallerZoomTracker.addWaiting(params, subParams)
                }
            }
        }
        for (downloadParams in toNofList) {
            Log2.logInfo("YoRadar::TileRepository", "downloadTile: %s", downloadParams)
            if (listener != null) {
                listener!!.onTileLoading(downloadParams)
            }
            val request = requestFactory.createRequest(downloadParams)
            pendingRequests[buildKey(downloadParams)] = request
            requestManager.submit(request)
        }
    }

    private fun requestTile(params: TileParams): Tile2 {
        downloadTile(params)
        val tile = cache[params]
        if (tile != null && !tile.isLoading) {
            return tile
        }
        // The loading placeholder is cached so that later getTile calls find a loading tile and
        // skip requesting it again.
        val loadingTile = Tile2(params, TileState.STATE_LOADING, loadingTileData)
        cacheTile(loadingTile)
        return loadingTile
    }

    private fun findLoadedParentTile(params: TileParams?): TileParams? {
        if (params == null) {
            return null
        }
        if (params.zoom <= zoomThreshold) {
            return null
        }
        var zoom = params.zoom
        // The loop decrements before looking, so it checks zoom - 1 down to zoomThreshold - 1. For
        // example, zoom 7 checks 6, 5, 4 and 3.
        while (zoom >= zoomThreshold) {
            zoom--
            val parentParams = strategy.getAncestorParams(params, zoom)
            val tile = cache[parentParams]
            if (tile != null && tile.isLoaded) {
                return parentParams
            }
        }
        return null
    }

    fun getCachedTile(params: TileParams): Tile2? {
        return cache[params]
    }

    /**
     * Main API that returns tile associated with given params.
     */
    fun getTile(params: TileParams): Tile2? {
        ThreadChecks.ensureMainThread()
        val debugFlags = DebugFlags
        // Zooms below zoomThreshold are rejected outright and return null.
        if (params.zoom < zoomThreshold) {
            logWarning("YoRadar::TileRepository", "getTile: WARNING, unsupported zoom level requested " + params.zoom)
            return null
        }
        if (isTileUsable(params)) {
            return cache.get(params)
        }

        // if parent tile available return it and wait till this tile data arrive
        val parentParams = findLoadedParentTile(params)
        val hasParent = parentParams != null
        var tile = cache.get(params)
        if (tile != null && tile.isLoading && !hasParent) {
            return tile
        }
        // A request is skipped only when a loaded parent exists and the params are unflagged. That
        // tile is served by upscaling the parent.
        var needRequest = !(hasParent && !params.isFlagged)
        if (!isMinZoomReached(params)) {
            needRequest = true
            // Below minZoom, the tile is built from cached subtiles when all are loaded. A
            // successful build counts as real data, so it is flagged.
            tile = getHigherResTileData(params)
            if (tile != null) {
                needRequest = false
                params.isFlagged = true
                cacheTile(tile)
            }
        }

        if (parentParams != null && !params.isFlagged) {

            // generate it from parent, if not flagged
            tile = generateTile(params, parentParams)
            if (tile.isLoaded) {
                cacheTile(tile)
            }
        }
        // requestTile returns the cached tile when it is not loading. This can be the tile
        // generated from its parent just above.
        return if (needRequest) requestTile(params) else tile
    }

    private fun getZoomThresholdParams(params: TileParams): TileParams {
        val thresholdParams = strategy.getAncestorParams(params, zoomThreshold)
        thresholdParams.isFlagged = true
        return thresholdParams
    }

    fun release() {
        released = true
        pendingRequests.clear()
        listener = null
        // Detaching the dispatcher listener stops later completions from touching the cache after
        // release.
        requestManager.setListener(null)
    }

    companion object {
        /**
         * Unique key for TileParams, built from x, y, zoom and mode.
         */
        private fun buildKey(params: TileParams): String {
            // The key is built as x_y_zoom_mode, so (3, 2, 4, mode) gives "3_2_4_" followed by the
            // mode text.
            val s = params.mode.toString()
            return params.x.toString() + "_" +
                    params.y + "_" +
                    params.zoom + "_" +
                    s
        }
    }
}
