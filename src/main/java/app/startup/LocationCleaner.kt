/*
 * Decides which stored location infos are still in use and removes the rest, and turns location
 * info changes into landscape info updates. Construction installs the host downloaders on the
 * location manager. init() checks the home location, falling back to the default when its info is
 * missing, then enables main-thread protection and subscribes to collection changes.
 * purgeUnusedLocations() keeps home, recent, geo, IP, fixed-home and widget ids, every location
 * with a station, landscape or name, and their city ids. It removes every other entry except the
 * default id.
 */
package app.startup

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.host.YoHost
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import text.StringUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDelta
import yo.lib.mp.model.ui.WeatherIconPicker

class LocationCleaner {
    private var initialized = false
    val locationManager = YoModel.locationManager
    val widgetConfig = YoHost.instance.model.widgetSettings

    val iconPicker = WeatherIconPicker()

    /**
     * Called on every LocationInfoCollection change. It must run on the main thread and expects a
     * DeltaEvent carrying a collection Delta; any other event fails the cast.
     */
    private val locationChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            App.getMainThread().checkThread()
            val delta = (event as DeltaEvent).delta as LocationInfoCollection.Delta
            Log2.info("onLocationInfoCollectionChange(), delta...\n$delta")
            for (infoDelta in delta.infoDeltas) {
                applyLandscapeDelta(infoDelta)
            }
        }
    }

    /* ids of locations that must survive purging */
    private fun collectKeepIds(): HashSet<String> {
        // Starts from the home-related ids; the fixed home and IP ids are added in normalized
        // form.
        val ids = collectHomeIds()

        val locationManager = locationManager
        val fixedHomeId = locationManager.fixedHomeId
        if (fixedHomeId != null) {
            ids.add(LocationId.normalizeId(fixedHomeId))
        }
        val ipInfo = locationManager.ipLocationInfo
        val ipInfoId = ipInfo?.locationId
        if (ipInfoId != null) {
            ids.add(LocationId.normalizeId(ipInfoId))
        }
        // Any location with a station, a landscape or a name is kept, even when nothing else
        // refers to it.
        for ((locationId, info) in LocationInfoCollection.map) {
            val normalizedLocationId = LocationId.normalizeId(locationId)
            val landscapeId = info.landscapeId
            if (info.stationInfo != null || landscapeId != null || info.hasName()) {
                if (ids.contains(normalizedLocationId)) continue
                ids.add(normalizedLocationId)
            }
        }
        // City ids go into a separate set because adding to ids while iterating it would throw
        // ConcurrentModificationException.
        val cityIds = HashSet<String>()
        for (locationId in ids) {
            val info = LocationInfoCollection.getOrNull(locationId)
            // An id with no stored info is logged and skipped, so no city is kept for it.
            if (info == null) {
                Log2.warning("info is null, locationId=$locationId, fixedHomeId=$fixedHomeId")
                continue
            }
            val cityId = info.serverInfo.cityId ?: continue
            cityIds.add(LocationId.normalizeId(cityId))
        }
        ids.addAll(cityIds)
        return ids
    }

    private fun collectHomeIds(): HashSet<String> {
        val ids = HashSet<String>()
        val locationManager = locationManager
        // The home and recent ids are added as returned, without normalizing, unlike the IP id
        // below.
        ids.add(locationManager.resolveHomeId())
        ids.addAll(locationManager.getRecentLocations())

        val geoLocationId = locationManager.geoLocationInfo.locationId
        if (geoLocationId != null && !ids.contains(geoLocationId)) ids.add(geoLocationId)

        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo != null) {
            // An IP info without a locationId throws here, while collectKeepIds skips a null one.
            val locationId = LocationId.normalizeId(checkNotNull(ipInfo.locationId))
            if (!ids.contains(locationId)) ids.add(locationId)
        }

        /* collect ids od locations used by widgets */
        val widgets = widgetConfig.widgets
        for (yoWidget in widgets) {
            // Widgets bound to "#home" follow the home id, which is already in the set.
            if (StringUtils.isEqual(yoWidget.locationId, "#home")) continue
            ids.add(yoWidget.locationId)
        }
        return ids
    }

    /**
     * For each landscape item of a changed location, ensures that a LandscapeInfo exists under the
     * resolved photo id. Each item flag is moved onto the info and cleared on the item, so a later
     * delta does not trigger it again. A new item marks the info new and resets its notification
     * only when the location is home; otherwise a reload request marks the info for redownload.
     * Each info is applied, then the collection once.
     */
    private fun applyLandscapeDelta(delta: LocationInfoDelta) {
        val locationManager = YoHost.instance.model.locationManager
        val id = delta.id

        for (contentItem in delta.landscapeItems) {
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(contentItem.shortId)
            var info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                info = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(info)
            }
            if (contentItem.isNew) {
                Log2.info("isNew, id=" + contentItem.shortId)
                contentItem.isNew = false
                info.isNew = true
                if (locationManager.resolveHomeId() == id) {
                    info.isNotified = false
                }
            } else if (contentItem.isReloadRequired) {
                Log2.info("isReloadPending, id=" + contentItem.shortId)
                contentItem.isReloadRequired = false
                info.isRedownloadPending = true
            }
            info.apply()
        }
        LandscapeInfoCollection.apply()
    }

    fun purgeUnusedLocations() {
        val locationManager = locationManager

        val ids = collectKeepIds()

        /* purge locations */
        val locationMap = LocationInfoCollection.map
        // Ids are listed first and removed afterwards, so the map is not changed while its keys
        // are being iterated.
        val list = ArrayList<String>()
        for (key in locationMap.keys) {
            val locationId = LocationId.normalizeId(key)
            if (ids.contains(locationId)) continue
            /* 2640729 is the default (Oxford) location and is never purged */
            if (LocationId.normalizeId("2640729") == LocationId.normalizeId(locationId)) continue
            list.add(locationId)
        }

        if (list.isEmpty()) return
        Log2.info("purgeLocations: unused ${list.size} of ${locationMap.size}")

        val size = list.size
        for (i in 0 until size) {
            // The listed ids are normalized, so stripGn is applied before the map lookup; the cast
            // throws if no entry matches.
            val id = LocationId.stripGn(list[i])
            val info = locationMap[id] as LocationInfo
            Log2.info("location purged, id=$id")
            // Removing the home or the default location throws and stops the purge partway, with
            // the earlier removals already done.
            if (info.id == locationManager.resolveHomeId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationInfoCollection.remove(info)
            if (info.serverInfo.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    fun init() {
        // A second init on the same instance throws.
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        val homeId = locationManager.resolveHomeId()
        val info = LocationInfoCollection.getOrNull(homeId)
        if (info == null) {
            CrashReporter.setStringKey("homeId", homeId)
            val exception = IllegalStateException("homeInfo is null, Oxford assigned")
            // A missing home info throws when DebugFlags.debug is set; otherwise it is reported
            // with the home id and the home is reset to the default.
            if (DebugFlags.debug) throw exception else CrashReporter.recordException(exception)
            YoModel.locationManager.resetHomeToDefault()
        }
        // From here on the collection is guarded for main-thread access, and every change reaches
        // locationChangeListener.
        LocationInfoCollection.mainThreadProtectionEnabled = true
        LocationInfoCollection.onChange.add(locationChangeListener)
    }

    /**
     * Runs at construction, before init(), so every download the location manager requests goes
     * through the host worker-backed downloaders.
     */
    init {
        locationManager.setGeoInfoDownloader(HostGeoLocationDownloader())
        locationManager.infoDownloader = HostLocationInfoDownloader()
    }

    companion object {
        var sharedFlag = false
    }
}
