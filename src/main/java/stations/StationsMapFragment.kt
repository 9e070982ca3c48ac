/*
 * Creates a map controller with the view, loads the map on the first start and passes start and
 * stop on to it. Once the map is ready, it centres on the argument point, downloads that area's
 * stations and marks each located one, keeping marker ids mapped to station ids for taps.
 * Destroying the view cancels the download and disposes the map.
 */
package stations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseFragment
import app.geo.MapController
import app.geo.MarkerOptions2
import app.geo.YoLatLng
import app.globals.AppServices
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import weather.settings.WeatherViewModel
import yo.app.R

/**
 * The weather stations around the point in the arguments ("extraLatitudeId", "extraLongitudeId")
 * as markers on a map; a tap on one hands its id back to the opener as "station_id".
 */
class StationsMapFragment : BaseFragment() {
    private var map: MapController? = null
    private var mapLoaded = false
    private var loadTask: JsonDownloadTask? = null
    private val stationIds = HashMap<String, String>()

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.stations_map_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val map = checkNotNull(AppServices.mapFactory.createMap(requireActivity()))
        this.map = map
        map.onMapReady.addOnce { onMapReady(map) }
    }

    override fun onStart() {
        super.onStart()
        val map = map ?: return
        // mapLoaded keeps a restart from loading the map again; onDestroyView clears it so that a
        // recreated view loads its new map.
        if (!mapLoaded) {
            mapLoaded = true
            map.createMapAndLoadAsync(R.id.map)
        }
        map.onStart()
    }

    override fun onStop() {
        map?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        loadTask?.cancel()
        loadTask = null
        map?.dispose()
        map = null
        mapLoaded = false
        super.onDestroyView()
    }

    private fun onMapReady(map: MapController) {
        val args = requireArguments()
        val latitude = args.getDouble("extraLatitudeId")
        val longitude = args.getDouble("extraLongitudeId")
        map.moveCamera(YoLatLng(latitude, longitude), ZOOM)
        // A marker with no recorded station id gives null, which onStationPicked ignores.
        map.setOnMarkerClickListener { marker ->
            onStationPicked(stationIds[marker.id])
            true
        }
        val task = JsonDownloadTask(WeatherViewModel.stationLoader.buildStationsUrl(latitude, longitude))
        task.onFinishSignal.once {
            // The identity check drops the result of a task that has been replaced or cleared, for
            // example by onDestroyView; loadTask is reset either way.
            if (loadTask === task && task.isSuccess) addMarkers(map, task.json)
            loadTask = null
        }
        // loadTask is set before start(), so a task that finishes inside start() still passes the
        // identity check.
        loadTask = task
        task.start()
    }

    private fun addMarkers(map: MapController, json: kotlinx.serialization.json.JsonElement?) {
        val element = JsonUtil.findElement(json, "station") ?: return
        // The "station" element may be a single object or an array; a single object is wrapped so
        // that both go through one loop.
        val stations = if (element is JsonArray) element else JsonArray(listOf(element))
        for (station in stations) {
            val item = WeatherViewModel.stationLoader.parseStation(station as JsonObject)
            if (item.latitude.isNaN() || item.longitude.isNaN()) continue
            val marker = map.addMarkerFromResource(MarkerOptions2(R.drawable.ic_map_marker_blue, YoLatLng(item.latitude, item.longitude), 1f))
            stationIds[marker.id] = item.id
        }
    }

    private fun onStationPicked(stationId: String?) {
        stationId ?: return
        val activity = requireActivity()
        // The opener reads "station_id" from this activity's result intent.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("station_id", stationId))
        activity.finish()
    }

    companion object {
        private const val ZOOM = 8
    }
}
