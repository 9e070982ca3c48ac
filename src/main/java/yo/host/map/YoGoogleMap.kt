/*
 * Adapts the Google Maps SDK to the app's MapController interface, converting between the SDK's
 * LatLng, Marker and tile types and the app's own YoLatLng, Marker2 and YoTileOverlay. Setup runs
 * in order: createMapAndLoadAsync initializes the SDK renderer if needed, then adds a
 * SupportMapFragment to the given frame and asks it for the map. The ready callback in
 * loadMapAsync stores the GoogleMap, routes clicks to the stored listener lambdas, sets
 * initialized and dispatches onMapReady. Most other methods read `map` directly, so they may be
 * called only after that signal fires.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import app.common.App
import app.common.Log2
import app.geo.LatLngBounds2
import app.geo.MapController
import app.geo.Marker2
import app.geo.MarkerOptions2
import app.geo.PositionWithZoom
import app.geo.ScreenPoint
import app.geo.ScreenProjection
import app.geo.UiSettings
import app.geo.VisibleRegion2
import app.geo.YoLatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tile.YoTileOverlay
import tileoverlay.model.YoTileOverlayOptions

class YoGoogleMap(private val activity: Activity) : MapController {

    /**
     * Fixed at true and reported through getSupportsSettingMinMaxZoom.
     */
    private val supportsSettingMinMaxZoom: Boolean = true

    /**
     * The UI settings wrapper is built with this instance on the first getUISettings call and
     * reused afterwards.
     */
    private val uISettingsLazy: Lazy<UiSettings> = lazy { YoGoogleMapUISettingsInstanceClosure2x1(this) }

    /**
     * Dispatched with true once, from the map-ready callback in loadMapAsync.
     */
    private val onMapReady = Signal<Boolean>()

    /**
     * Starts false and is only read by isInvisibleOverlayTileLoadAllowed.
     */
    private var isInvisibleOverlayTileLoadAllowed: Boolean = false

    private lateinit var mapFragment: SupportMapFragment

    /**
     * Assigned in the loadMapAsync callback; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var map: GoogleMap

    /**
     * Lets dispose skip touching `map` when the map never finished loading.
     */
    private var initialized = false

    /**
     * Holds the renderer that the SDK reports from its initialization callback, which may differ
     * from the one requested.
     */
    private var mapRenderer: MapsInitializer.Renderer? = null

    private var mapRendererInitialized = false

    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)

    /**
     * Listeners live here rather than on the SDK map, so they can be set before the map exists and
     * swapped without re-registering with the SDK.
     */
    private var onMapClickListener: ((YoLatLng) -> Unit)? = null

    private var onMarkerClickListener: ((Marker2) -> Boolean)? = null

    private var applyTransparencyToTiles = false

    /**
     * Requires the activity to be an AppCompatActivity, otherwise the cast throws
     * ClassCastException.
     */
    private fun createMapFragment(frameId: Int) {
        val activity = activity as AppCompatActivity
        mapFragment = SupportMapFragment()
        activity.supportFragmentManager
                .beginTransaction()
                .add(frameId, mapFragment)
                .commit()
    }

    private fun doCreateMapAndLoadAsync(frameId: Int) {
        createMapFragment(frameId)
        loadMapAsync()
    }

    /**
     * The bitmap is required: a null bitmap or a null result from addMarker throws
     * IllegalStateException. The title is optional and the alpha is fixed at 0.9.
     */
    override fun addMarkerFromBitmap(markerOptions: MarkerOptions2): Marker2 {
        val googleOptions = MarkerOptions()
        val title = markerOptions.title
        if (title != null) {
            googleOptions.title(title)
        }
        googleOptions.alpha(0.9f)
        googleOptions.position(convertToGoogleLatLng(markerOptions.position))
        val resource = markerOptions.bitmap ?: error("Required value was null.")
        val resource2 = BitmapDescriptorFactory.fromBitmap(resource as Bitmap)
        googleOptions.icon(resource2)
        val result = map.addMarker(googleOptions) ?: error("Required value was null.")
        return result.toMarker2()
    }

    /**
     * Same as addMarkerFromBitmap, but the icon comes from iconResId and any title is ignored.
     */
    override fun addMarkerFromResource(markerOptions: MarkerOptions2): Marker2 {
        val googleOptions = MarkerOptions()
        googleOptions.alpha(0.9f)
        googleOptions.position(convertToGoogleLatLng(markerOptions.position))
        val resource = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        googleOptions.icon(resource)
        val result = map.addMarker(googleOptions) ?: error("Required value was null.")
        return result.toMarker2()
    }

    override fun addTileOverlay(tileOverlayOptions: YoTileOverlayOptions): YoTileOverlay {
        Log2.d("YoRadar::YoGoogleMap", "addTileOverlay: $tileOverlayOptions")
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.visible)
        options.transparency(tileOverlayOptions.transparency)

        val tiles = if (tileOverlayOptions.workInMainThread) {
            // Main-thread overlays fetch tiles through a suspend closure; runBlocking turns it
            // into the synchronous result TileProvider.getTile must return, holding the calling
            // tile thread until it finishes.
            TileProvider { x, y, zoom ->
                // Blocks the tile thread until the tile is produced by the coroutine closure
                runBlocking(block = YoGoogleMapAddTileOverlayTileProviderClosure1x1(this, tileOverlayOptions, x, y, zoom))
            }
        } else {
            // Off-main-thread overlays call the provider directly; check throws
            // IllegalStateException if the SDK ever asks for a tile on the main looper. Each tile
            // is declared as 256 by 256.
            TileProvider { x, y, zoom ->
                check(Looper.myLooper() != Looper.getMainLooper())
                val bytes = tileOverlayOptions.provider.getTile(x, y, zoom)
                Tile(256, 256, bytes)
            }
        }
        options.tileProvider(tiles)
        val tileOverlay = map.addTileOverlay(options) ?: error("Required value was null.")

        // Each YoTileOverlay operation forwards to the SDK overlay captured above.
        return object : YoTileOverlay {
            override fun clearTileCache() {
                tileOverlay.clearTileCache()
            }

            override fun isVisible(): Boolean {
                return tileOverlay.isVisible
            }

            override fun remove() {
                tileOverlay.remove()
            }

            override fun setVisible(visible: Boolean) {
                tileOverlay.isVisible = visible
            }
        }
    }

    /**
     * When mapRendererInitialized is set, the fragment is created at once. Otherwise the SDK is
     * asked for the LEGACY renderer, and fragment creation waits for its callback.
     */
    override fun createMapAndLoadAsync(frameId: Int) {
        if (mapRendererInitialized) {
            doCreateMapAndLoadAsync(frameId)
            return
        }

        fun handleMapRendererInitialized(renderer: MapsInitializer.Renderer) {
            Log2.i("YoRadar::YoGoogleMap", "handleMapRendererInitialized: $renderer")
            mapRenderer = renderer
            doCreateMapAndLoadAsync(frameId)
        }

        val initializationCallback = OnMapsSdkInitializedCallback {
            handleMapRendererInitialized(it)
        }

        val renderer = MapsInitializer.Renderer.LEGACY
        MapsInitializer.initialize(activity, renderer, initializationCallback)

    }

    /**
     * Only removes the camera move listener and clears the map's markers and overlays; the stored
     * click lambdas stay in place.
     */
    override fun dispose() {
        if (initialized) {
            map.setOnCameraMoveListener(null)
            map.clear()
        }
    }

    override fun getCameraPosition(): PositionWithZoom {
        val googlePosition = map.cameraPosition
        val position = convertToYoLatLng(googlePosition.target)
        return PositionWithZoom(position, googlePosition.zoom)
    }

    /**
     * The four corners are passed in the order far right, near right, near left, far left.
     */
    override fun getVisibleRegion(): VisibleRegion2 {
        val region = map.projection.visibleRegion
        return VisibleRegion2(
            convertToYoLatLngBounds(region.latLngBounds),
            convertToYoLatLng(region.farRight),
            convertToYoLatLng(region.nearRight),
            convertToYoLatLng(region.nearLeft),
            convertToYoLatLng(region.farLeft)
        )
    }

    /**
     * True only for ConnectionResult.SUCCESS; every other status code counts as unavailable.
     */
    override fun isMapServiceAvailable(): Boolean {
        val instance = GoogleApiAvailability.getInstance()
        return instance.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
    }

    override fun loadStyle(rawResId: Int) {
        val options = MapStyleOptions.loadRawResourceStyle(activity, rawResId)
        map.setMapStyle(options)
    }

    /**
     * A negative zoom leaves zoom unset on the builder. For example, zoom -1 builds a position
     * with only the target.
     */
    override fun moveCamera(target: YoLatLng, zoom: Float, animate: Boolean) {
        val cameraPositionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        if (zoom >= 0) {
            cameraPositionBuilder.zoom(zoom)
        }
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build())
        if (animate) {
            map.animateCamera(cameraUpdate)
        } else {
            map.moveCamera(cameraUpdate)
        }
    }

    override fun setMaxZoom(maxZoom: Int) {
        Log2.i("YoRadar::YoGoogleMap", "maxZoom: $maxZoom")
        map.setMaxZoomPreference(maxZoom.toFloat())
    }

    override fun setMinZoom(minZoom: Int) {
        Log2.i("YoRadar::YoGoogleMap", "minZoom: $minZoom")
        map.setMinZoomPreference(minZoom.toFloat())
    }

    /**
     * The position is read again on every camera move, so each event carries the camera state at
     * that moment.
     */
    override fun setOnCameraChangeListener(listener: EventListener<PositionWithZoom>?) {
        if (listener == null) {
            map.setOnCameraMoveListener(null)
        } else {
            map.setOnCameraMoveListener {
                listener.onEvent(this.getCameraPosition())
            }
        }
    }

    /**
     * Queries the availability code again so the dialog matches the current status, tagged with
     * GOOGLE_API_ERROR_DIALOG_REQUEST_CODE.
     */
    override fun showErrorDialog() {
        val errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        GoogleApiAvailability.getInstance()
                .showErrorDialogFragment(
                        activity,
                        errorCode,
                        GOOGLE_API_ERROR_DIALOG_REQUEST_CODE,
                )
    }

    /**
     * The Int overload never animates; negative zoom is skipped as in the Float overload.
     */
    override fun moveCamera(target: YoLatLng, zoom: Int) {
        val cameraPositionBuilder = CameraPosition.Builder().target(convertToGoogleLatLng(target))
        if (zoom >= 0) {
            cameraPositionBuilder.zoom(zoom.toFloat())
        }
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build())
        map.moveCamera(cameraUpdate)
    }

    override fun getApplyTransparencyToTiles(): Boolean {
        return applyTransparencyToTiles
    }

    /**
     * Each call reads map.projection afresh, so conversions follow the current camera.
     */
    override fun getMapProjection(): ScreenProjection = object : ScreenProjection {
        override fun fromScreenLocation(point: ScreenPoint): YoLatLng {
            val latLng = map.projection.fromScreenLocation(point.toPoint())
            return convertToYoLatLng(latLng)
        }

        override fun toScreenLocation(latLng: YoLatLng): ScreenPoint {
            val point = map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
            return point.toScreenPoint()
        }
    }

    /**
     * The float level is truncated: 3.7 becomes 3.
     */
    override fun getMaxZoom(): Int {
        return map.maxZoomLevel.toInt()
    }

    override fun getMinZoom(): Int {
        return map.minZoomLevel.toInt()
    }

    fun getOnMapClickListener(): ((YoLatLng) -> Unit)? {
        return onMapClickListener
    }

    override fun getOnMapReady(): Signal<Boolean> {
        return onMapReady
    }

    fun getOnMarkerClickListener(): ((Marker2) -> Boolean)? {
        return onMarkerClickListener
    }

    override fun getSupportsSettingMinMaxZoom(): Boolean = supportsSettingMinMaxZoom

    override fun getUISettings(): UiSettings {
        return uISettingsLazy.value
    }

    override fun isInvisibleOverlayTileLoadAllowed() = isInvisibleOverlayTileLoadAllowed

    fun loadMapAsync() {
        mapFragment.getMapAsync(OnMapReadyCallback { googleMap: GoogleMap ->
            map = googleMap
            googleMap.setOnMapClickListener { latLng: LatLng ->
                onMapClickListener?.invoke(convertToYoLatLng(latLng))
            }
            // With no listener set, false is returned, so the SDK keeps its default marker-click
            // behaviour.
            googleMap.setOnMarkerClickListener { marker: Marker ->
                onMarkerClickListener?.invoke(marker.toMarker2())
                        ?: false
            }

            // Set before dispatching, so handlers of onMapReady can already rely on dispose and
            // the other map calls.
            initialized = true
            onMapReady.dispatch(true)
        })
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun setOnMapClickListener(onMapClickListener: ((YoLatLng) -> Unit)?) {
        this.onMapClickListener = onMapClickListener
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: ((Marker2) -> Boolean)?) {
        this.onMarkerClickListener = onMarkerClickListener
    }

    companion object {

        /**
         * Request code passed to showErrorDialogFragment.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11

        /** Wraps a map marker as the app's Marker2. */
        fun Marker.toMarker2(): Marker2 {
            val marker = this
            // A new wrapper is made on each call, so the Marker2 passed to the click listener is
            // not the object addMarker returned; compare them by getId.
            return object : Marker2 {
                override fun setVisible(value: Boolean) {
                    marker.isVisible = value
                }

                override fun getId(): String = marker.id
            }
        }

        fun convertToGoogleLatLng(point: YoLatLng): LatLng {
            return LatLng(point.latitude, point.longitude)
        }

        fun convertToYoLatLng(point: LatLng): YoLatLng {
            return YoLatLng(point.latitude, point.longitude)
        }

        /**
         * The SDK bounds' southwest and northeast corners map to LatLngBounds2's two corners in
         * that order.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds): LatLngBounds2 {
            return LatLngBounds2(convertToYoLatLng(bounds.southwest), convertToYoLatLng(bounds.northeast))
        }
    }
}
