/*
 * Drives an animated radar layer on a map: once capabilities arrive, onCapabilities builds one
 * RadarTile, one provider, one overlay state and one map overlay per frame time, kept in four
 * parallel lists indexed by frame. Only the frame at frameIndex is visible; showFrame swaps
 * visibility, and play steps through the frames on the main looper every FRAME_MS. The repository
 * reports loads through tileListener, which tracks loading tile keys to dispatch start and finish
 * and keeps failed tiles for findTileAt and retryTile. dispose stops playback and removes every
 * overlay.
 */
package tiles

import android.os.Handler
import android.os.Looper
import app.data.result.LoadState2
import app.geo.LatLngBounds2
import app.geo.MapController
import app.geo.YoLatLng
import app.log2.Log2
import app.sound.TimeFormat
import app.tiles.DisplayBounds
import app.tiles.RadarApi
import app.tiles.RadarTileProvider
import app.tiles.SceneContext
import app.tiles.StaticTileProvider
import app.tiles.TileOverlayState
import app.tiles.TileParams
import radar.tile.Tile2
import radar.tile.TileCacheImpl
import radar.tile.TileListener
import radar.tile.TileRepository
import radar.tile.TileState
import request.RallelixRequestFactory
import request.RequestDispatcher
import request.TileRequestFactory
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import tile.YoTileOverlay
import tilemath.TileMath
import tileoverlay.model.YoTileOverlayOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * The radar on the map: one tile overlay per radar frame of the location's image layer, of which
 * the current one is shown; plays the frames as an animation and keeps count of the tiles that
 * are loading and the ones that failed (which a tap retries).
 *
 * loadState turns to loading once the frames are known (the time line can be built), to error
 * when the radar's capabilities cannot be had.
 */
class TileOverlayController(
    private val map: MapController,
    private val locationCategory: LocationCategory,
    radarApi: Int,
    requestFactory: RallelixRequestFactory
) {
    /** Lets the frames' tile providers load tiles; while off they give empty tiles. */
    inner class TileLoader {
        var enabled = true
            set(value) {
                field = value
                // Pushes the switch to the providers already built; providers made later copy it
                // in onCapabilities.
                providers.forEach { it.allowLoading = value }
            }
    }

    val source = RadarSource.of(radarApi)

    /** The radar frames in time order, each the zoom 0 tile of its time. */
    val weatherCells = ArrayList<RadarTile>()
    val loadState = ValueSignal(LoadState2.DEFAULT)
    val onProgressChange = Signal<Int>()
    val onStopped = Signal<Any?>()
    val onFrameChanged = Signal<Any?>()
    val onLoadingStarted = Signal<TileParams>()
    val onLoadingFinished = Signal<Any?>()
    val tileLoader = TileLoader()

    var isPlaying = false
        private set

    private val repository = TileRepository(RequestDispatcher(), TileRequestFactory { requestFactory.createRequest(it) })
    private val handler = Handler(Looper.getMainLooper())
    private val overlays = ArrayList<YoTileOverlay>()
    private val providers = ArrayList<RadarTileProvider>()
    private val overlayStates = ArrayList<TileOverlayState>()
    private val tileStates = SceneContext()
    /**
     * A set of keyOf strings, so repeated loading reports for one tile count once.
     */
    private val loadingTiles = HashSet<String>()
    private val errorTiles = ArrayList<RadarTile>()
    /**
     * -1 means no frame is shown yet, or the frames were removed.
     */
    private var frameIndex = -1
    /**
     * Starts at -1 so the first zoom the probe reports always differs and reaches the listener.
     */
    private var zoom = -1
    private var zoomListener: ((Int) -> Unit)? = null
    private var zoomProbe: YoTileOverlay? = null
    private var debugOverlay: YoTileOverlay? = null
    private var normalIcon = ByteArray(0)
    private var highlightIcon = ByteArray(0)
    private var disposed = false

    private val playStep = object : Runnable {
        override fun run() {
            if (!isPlaying || weatherCells.isEmpty()) return
            // Wraps around: with 4 frames at index 3, next is (3 + 1) % 4 = 0; progress is
            // dispatched before the frame changes.
            val next = (frameIndex + 1) % weatherCells.size
            onProgressChange.dispatch(next)
            showFrame(next)
            // Reposts itself until pause or dispose clears isPlaying and removes the callback.
            handler.postDelayed(this, FRAME_MS)
        }
    }

    private val tileListener = object : TileListener {
        override fun onTileLoading(params: TileParams) {
            // onLoadingStarted fires only for the first tile of a burst, while nothing else is
            // loading.
            if (loadingTiles.isEmpty()) {
                onLoadingStarted.dispatch(params)
            }
            loadingTiles.add(keyOf(params))
        }

        override fun onTileReady(tile: Tile2) {
            val params = tile.params
            // Drops any earlier failure for the same tile key first, so each tile appears in
            // errorTiles at most once.
            errorTiles.removeAll { keyOf(it.bounds) == keyOf(params) }
            if (tile.isError()) {
                val radarTile = RadarTile(params, false)
                radarTile.state = TileState.STATE_ERROR
                errorTiles.add(radarTile)
            }
            // The map asks the frame's provider again and gets the tile as it is now.
            findOverlay(params.time)?.clearTileCache()
            // Finish fires only when this tile was counted as loading and was the last one; a
            // ready tile never reported as loading dispatches nothing.
            if (loadingTiles.remove(keyOf(params)) && loadingTiles.isEmpty()) {
                onLoadingFinished.dispatch(null)
            }
        }
    }

    init {
        repository.setListener(tileListener)
    }

    /** Loads the radar's capabilities, when they are not at hand, and lays out the frames. */
    fun load() {
        loadState.value = LoadState2.DEFAULT
        val capabilities = YoModel.radar.capabilities
        if (capabilities != null) {
            onCapabilities(capabilities.capabilitiesData)
            return
        }
        val task = YoModel.radar.load()
        task.onFinishSignal.add {
            // The capabilities task can finish after dispose, so nothing is built then.
            if (disposed) return@add
            val loaded = YoModel.radar.capabilities
            if (loaded == null) {
                loadState.value = LoadState2.ERROR
            } else {
                onCapabilities(loaded.capabilitiesData)
            }
        }
    }

    private fun onCapabilities(data: CapabilitiesData) {
        val image = data.getImageData(locationCategory.imageId)
        val times = image?.times
        val available = times?.available
        // With no image data for the category, no time list or no frame times, there is nothing to
        // lay out.
        if (image == null || times == null || available.isNullOrEmpty()) {
            Log2.logInfo(LOG_TAG, "onCapabilities: no frames for %s", locationCategory)
            loadState.value = LoadState2.ERROR
            return
        }
        repository.capabilities = data
        // Clears frames from an earlier load so a second load does not duplicate them.
        removeOverlays()
        val layer = TileParams.Layer(image.id, TileParams.Source(source.name))
        // A current index outside the list falls back to the last frame: with 5 times and current
        // 7, frame 4 is shown.
        val current = if (times.current in available.indices) times.current else available.size - 1
        for ((i, text) in available.withIndex()) {
            // Each frame is the zoom 0 tile at 0, 0 of its time.
            val frame = RadarTile(TileParams(0, 0, 0, MODE, layer, TimeFormat.parse(text)), i == current)
            weatherCells.add(frame)
            val overlayState = TileOverlayState()
            overlayState.visible = i == current
            val provider = RadarTileProvider(repository, DisplayBounds(frame.time), RadarApi(MODE, layer), tileStates, overlayState)
            provider.allowLoading = tileLoader.enabled
            providers.add(provider)
            overlayStates.add(overlayState)
            overlays.add(map.addTileOverlay(YoTileOverlayOptions(provider, TRANSPARENCY, i == current, "radar_$i")))
        }
        frameIndex = current
        loadState.value = LoadState2.PROGRESS
    }

    private fun findOverlay(time: Long): YoTileOverlay? {
        val index = weatherCells.indexOfFirst { it.time == time }
        // Guards against a time with no frame and against weatherCells and overlays differing in
        // length.
        return if (index >= 0 && index < overlays.size) overlays[index] else null
    }

    private fun showFrame(index: Int) {
        // Out-of-range and already-shown indices are ignored, so seekToFrame with an unknown tile
        // (index -1) changes nothing and fires no onFrameChanged.
        if (index < 0 || index >= overlays.size || index == frameIndex) return
        // After removeOverlays frameIndex is -1, so there is no old overlay to hide.
        if (frameIndex in overlays.indices) {
            overlays[frameIndex].setVisible(false)
            overlayStates[frameIndex].visible = false
        }
        overlays[index].setVisible(true)
        overlayStates[index].visible = true
        frameIndex = index
        onFrameChanged.dispatch(null)
    }

    fun seekToFrame(tile: RadarTile) {
        showFrame(weatherCells.indexOf(tile))
    }

    fun play() {
        // Animation needs at least two frames; the first step runs after one FRAME_MS delay.
        if (isPlaying || weatherCells.size < 2) return
        isPlaying = true
        handler.postDelayed(playStep, FRAME_MS)
    }

    fun pause() {
        if (!isPlaying) return
        isPlaying = false
        handler.removeCallbacks(playStep)
        onStopped.dispatch(null)
    }

    /** A drag on the time line stops the animation on the frame it picks. */
    fun onSeekStart() {
        pause()
    }

    fun onSeekStop() {
    }

    fun onStop() {
        pause()
    }

    /** The failed tile of the frame shown that lies under p, if it is within the visible region. */
    fun findTileAt(p: YoLatLng, rect: LatLngBounds2): RadarTile? {
        // Only failures of the frame on screen are candidates, and only when p lies inside rect.
        if (!rect.contains(p) || frameIndex !in weatherCells.indices) return null
        val time = weatherCells[frameIndex].time
        return errorTiles.firstOrNull {
            // Tests p against the geographic bounds of the failed tile's own grid cell at its
            // zoom.
            it.time == time && TileMath.create(it.bounds.x, it.bounds.y, it.bounds.zoom).contains(p)
        }
    }

    fun retryTile(tile: RadarTile) {
        Log2.logInfo(LOG_TAG, "retryTile: %s", tile)
        // Removing it from errorTiles first means a tap finds it again only once the listener
        // reports a new failure.
        errorTiles.remove(tile)
        repository.removeTile(tile.bounds)
        findOverlay(tile.time)?.clearTileCache()
    }

    fun resetTiles() {
        // Also clears the shared tile cache, not only this controller's tallies.
        TileCacheImpl.clearAndCancelTimer()
        errorTiles.clear()
        loadingTiles.clear()
        overlays.forEach { it.clearTileCache() }
    }

    fun setNormalIcon(bytes: ByteArray) {
        normalIcon = bytes
        // The same bytes also fill the debug overlay in showDebugTiles.
        repository.loadingTileData = bytes
    }

    fun setHighlightIcon(bytes: ByteArray) {
        highlightIcon = bytes
        repository.setErrorTileData(bytes)
    }

    /** Shows or hides a checkered tile on every tile of the grid, over the radar. */
    fun showDebugTiles() {
        // A toggle: a second call removes the overlay the first one added.
        val overlay = debugOverlay
        if (overlay != null) {
            overlay.remove()
            debugOverlay = null
            return
        }
        debugOverlay = map.addTileOverlay(YoTileOverlayOptions(StaticTileProvider(normalIcon), 0.5f, true, "radar_debug"))
    }

    /** Told of each new zoom the map asks tiles at. */
    fun setOnZoomChange(listener: (Int) -> Unit) {
        zoomListener = listener
        // The probe overlay is added once; later calls only replace the listener.
        if (zoomProbe != null) return
        val probe = StaticTileProvider(EMPTY)
        probe.tileListener = { value ->
            if (value != zoom) {
                zoom = value
                zoomListener?.invoke(value)
            }
        }
        zoomProbe = map.addTileOverlay(YoTileOverlayOptions(probe, 1f, true, "radar_zoom"))
    }

    fun zoomIn() {
        val position = map.cameraPosition
        map.moveCamera(position.target, position.zoom + 1, true)
    }

    fun zoomOut() {
        val position = map.cameraPosition
        map.moveCamera(position.target, position.zoom - 1, true)
    }

    fun dumpState() {
        Log2.logInfo(LOG_TAG, "dumpState: source=%s, category=%s, frames=%d, frame=%d, playing=%b, loading=%d, errors=%d",
            source, locationCategory, weatherCells.size, frameIndex, isPlaying, loadingTiles.size, errorTiles.size)
        for (tile in errorTiles) {
            Log2.logInfo(LOG_TAG, "dumpState: error tile %s", tile)
        }
    }

    private fun removeOverlays() {
        overlays.forEach { it.remove() }
        overlays.clear()
        // States are flagged removed before the list drops them.
        overlayStates.forEach { it.isRemoved = true }
        overlayStates.clear()
        providers.forEach { it.dispose() }
        providers.clear()
        weatherCells.clear()
        errorTiles.clear()
        loadingTiles.clear()
        frameIndex = -1
    }

    fun dispose() {
        // Read by load's completion handler so a late capabilities result is ignored.
        disposed = true
        isPlaying = false
        handler.removeCallbacks(playStep)
        removeOverlays()
        zoomProbe?.remove()
        zoomProbe = null
        debugOverlay?.remove()
        debugOverlay = null
        repository.release()
    }

    companion object {
        private const val LOG_TAG = "YoRadar::TileOverlayController"
        private const val MODE = "radar"
        private const val FRAME_MS = 500L
        private const val TRANSPARENCY = 0.3f
        private val EMPTY = ByteArray(0)

        /**
         * For x 3, y 5, zoom 4, time 1000 the key is "3_5_4_1000", so tiles of different frames
         * never collide.
         */
        private fun keyOf(params: TileParams): String = "${params.x}_${params.y}_${params.zoom}_${params.time}"
    }
}
