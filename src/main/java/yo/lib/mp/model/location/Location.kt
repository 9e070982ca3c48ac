/*
 * Keeps the state of one selected location in two copies: main-thread fields (mainId, mainInfo,
 * isMainGeoLocation) and render-thread fields (id, info, timeZone, flags), each checked against
 * its own thread controller. Selection starts on the main thread in mainSelect. It resolves the
 * id, subscribes to the shared LocationInfo and LocationManager, and prepares a sealed copy of the
 * info. It then hands work to the GL thread, which fills the GL fields. Later info or manager
 * changes follow the same main-to-GL path. On the GL thread, changes collect in a lazily created
 * LocationDelta until apply() dispatches it once on onChange and clears it.
 */
package yo.lib.mp.model.location

import app.common.App
import app.common.Task2
import astro.SunMoonStateComputer
import app.state.Devices
import locationpermission.LocationPermissions
import app.diagnostics.CrashReporter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.GlThreadController
import app.sound.TimeFormat
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta
import yo.lib.mp.model.options.GeneralOptions

/**
 * Both clientItem and name hold the constructor string, and threadController is read from App once
 * at construction.
 */
class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {
    @JvmField
    val onChange = Signal<Event>()
    var id: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * The getter is given another JVM name so that it does not clash with the explicit
     * getResolvedId() below.
     */
    @get:JvmName("resolvedIdValue")
    var resolvedId: String? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    fun getResolvedId(): String? = resolvedId

    var isDeviceTimeZone = false
    var isHome = false

    @JvmField
    val name = clientItem
    /**
     * Construction fails with NullPointerException if App has no GL thread controller yet.
     */
    val threadController: GlThreadController = App.glThreadController ?: throw NullPointerException("threadController is null")
    var mainId: String? = null
        get() {
            App.getMainThreadController().checkThread()
            return field
        }
        /**
         * Rejects null and any id that LocationId.stripGn leaves empty, so mainId can be non-null
         * only after a successful assignment.
         */
        private set(value) {
            val id = checkNotNull(value)
            require(LocationId.stripGn(id) != "")
            field = id
        }
    var mainInfo: LocationInfo? = null
        get() {
            App.getMainThreadController().checkThread()
            return field
        }
        private set
    var isMainGeoLocation = false
        get() {
            App.getMainThreadController().checkThread()
            return field
        }
        private set
    var info: LocationInfo? = null
        get() {
            threadController.checkThread()
            return field
        }
        private set

    /**
     * The moment model of the window that shows this location (its time and weather), while one does.
     */
    var momentModel: MomentModel? = null
    var isGeoLocation = false
        get() {
            threadController.checkThread()
            return field
        }
        private set
    var isStubLocation = false
        get() {
            threadController.checkThread()
            return field
        }
        private set
    private var geoLocationSeasonId: String? = null

    // Changes accumulated until the next apply()
    private var myDelta: LocationDelta? = null
    private var isListeningToLocationManager = false

    /**
     * Weather in the location, see [LocationWeather]
     */
    @JvmField
    val weather = LocationWeather(this)

    /**
     * Created on first use and shared by every isNightAtGmt call, which first sets its time and
     * then reads it.
     */
    val sunMoonStateComputer: SunMoonStateComputer by lazy { SunMoonStateComputer() }

    val mainResolvedId: String?
        get() {
            App.getMainThreadController().checkThread()
            return mainInfo?.id
        }

    /**
     * Resolved time zone. If the user switches to show device time zone for this location we
     * set this field to device time zone.
     */
    var timeZone = 0f

    /**
     * Checked by posted blocks and listeners because they can run after dispose() has been called.
     */
    var isDisposed = false

    /**
     * Runs on the main thread when the shared main LocationInfo changes, works out the time-zone
     * choice there, and posts the result to the GL thread.
     */
    private val onMainInfoChange = EventListener { event: Event ->
        App.getMainThreadController().checkThread()
        val infoDelta = (event as DeltaEvent).delta as LocationInfoDelta
        if (isDisposed) return@EventListener

        val mainInfo = mainInfo ?: throw IllegalStateException("myMainInfo is null")
        val showDeviceTimeZone = toShowDeviceTimeZone(checkNotNull(mainId))
        val timeZone = if (showDeviceTimeZone) TimeFormat.getDeviceTimeZone() else mainInfo.timeZone

        // make a copy to avoid concurrent modification
        // switch to GL thread
        val finalInfo = if (threadController.isOwnerThread()) mainInfo else mainInfo.copy()
        if (finalInfo !== mainInfo) finalInfo.seal()
        threadController.post {
            if (isDisposed) return@post
            isDeviceTimeZone = showDeviceTimeZone
            this.timeZone = timeZone
            // Refreshes the GL-owned info in place rather than replacing it. Nothing happens while
            // info is still null.
            if (this.info != finalInfo) {
                this.info?.setContent(finalInfo)
            }
            infoChange()
        }
        // The weather is told on the main thread, without waiting for the posted block.
        weather.locationInfoChange(infoDelta)
    }

    /**
     * Reacts to location manager changes when everything or the home location changed.
     */
    private val onLocationManagerChange = EventListener { event: Event ->
        App.getMainThreadController().checkThread()
        if (isDisposed) return@EventListener
        val delta = (event as DeltaEvent).delta as LocationManagerDelta
        // Only deltas that mark everything or the home location matter, since those can change
        // what mainId resolves to (for example "#home" moving).
        if (!delta.all && !delta.home) return@EventListener

        val resolvedId = checkNotNull(locationManager.resolveId(mainId))
        val info = LocationInfoCollection.get(resolvedId)
        // Re-subscribes only when the resolved info object differs, so one listener stays attached
        // to the current mainInfo.
        if (mainInfo != info) {
            mainInfo?.onChange?.removeListener(onMainInfoChange)
            info.onChange.addListener(onMainInfoChange)
            mainInfo = info
        }

        val isGeoLocation = "#home" == mainId && locationManager.isGeoLocationEnabled()
        isMainGeoLocation = isGeoLocation
        val seasonId = locationManager.geoLocationInfo.seasonId

        val isStubLocation = locationManager.fixedHomeId == null

        val showDeviceTimeZone = toShowDeviceTimeZone(checkNotNull(mainId))
        val timeZone = if (showDeviceTimeZone) TimeFormat.getDeviceTimeZone() else info.timeZone
        val isHome = info.id == "#home" || info.id == locationManager.resolveHomeId()

        // make a copy to avoid concurrent modification
        // switch to GL thread
        val finalInfo = if (threadController.isOwnerThread()) info else info.copy()
        if (finalInfo !== info) finalInfo.seal()
        threadController.post {
            if (isDisposed) return@post
            isDeviceTimeZone = showDeviceTimeZone
            this.timeZone = timeZone
            this.isHome = isHome
            this.resolvedId = resolvedId
            // The GL thread gets its own LocationInfo filled from finalInfo, separate from the
            // shared collection entry.
            val myInfo = LocationInfo(ServerLocationInfo())
            myInfo.setContent(finalInfo)
            this.info = myInfo
            this.isGeoLocation = isGeoLocation
            this.geoLocationSeasonId = seasonId
            this.isStubLocation = isStubLocation

            // Reaching this delta property creates a pending delta if none exists, so apply()
            // below always has something to dispatch.
            this.delta.home = true
            this.delta.all = true

            apply()
        }
        weather.locationSelected()
    }

    /**
     * If a weather delta is already pending, it is replaced by one with all = true instead of
     * being merged. For example, two different partial updates before apply() become a single
     * "everything changed" weather delta.
     */
    private val onWeatherChange = EventListener { event: Event ->
        threadController.checkThread()
        var delta = (event as DeltaEvent).delta as LocationWeatherDelta
        if (this.delta.weather != null) {
            delta = LocationWeatherDelta()
            delta.all = true
        }
        this.delta.weather = delta
        apply()
    }

    /**
     * Marks only the info flag, so listeners can tell an info refresh from a switch, which sets
     * switched.
     */
    internal fun infoChange() {
        threadController.checkThread()
        delta.info = true
        apply()
    }

    /**
     * Only "#home" whose info reports a questionable time region can use the device zone. Then it
     * returns true when the option is true or unset (null), and false only when the option is
     * explicitly false.
     */
    private fun toShowDeviceTimeZone(locationId: String): Boolean {
        App.getMainThreadController().checkThread()
        val resolvedId = checkNotNull(locationManager.resolveId(locationId))
        val info = LocationInfoCollection.get(resolvedId)
        if (locationId == "#home" && info.isQuestionableTimeRegion()) {
            val showByOption = GeneralOptions.toShowDeviceTimeZoneForHome
            if (showByOption != false || showByOption == true) return true
        }
        return false
    }

    /**
     * A read creates an empty delta when none is pending, so a read alone makes the next apply()
     * dispatch an event.
     */
    val delta: LocationDelta
        get() {
            if (myDelta == null) {
                myDelta = LocationDelta()
            }
            return myDelta!!
        }

    fun requireInfo(): LocationInfo = info ?: throw IllegalStateException("Required value was null.")

    fun requireMainInfo(): LocationInfo = mainInfo ?: throw IllegalStateException("Required value was null.")

    fun resolveCityInfo(): LocationInfo? = info?.resolveCityInfo()

    /**
     * Does nothing when no delta is pending. The field is cleared before dispatch, so listeners
     * that record new changes start a fresh delta for a later apply().
     */
    fun apply() {
        threadController.checkThread()
        val myDelta = myDelta ?: return
        val event = DeltaEvent(Event.changeType(), myDelta)
        this.myDelta = null
        onChange.dispatch(event)
    }

    /**
     * Called on the GL thread. The main-thread subscriptions are removed by a posted task, because
     * mainInfo and the manager's signal belong to the main thread.
     */
    fun dispose() {
        threadController.checkThread()
        isDisposed = true

        weather.onChange.removeListener(onWeatherChange)
        weather.dispose()

        App.getMainThreadController().post {
            mainInfo?.onChange?.removeListener(onMainInfoChange)
            if (isListeningToLocationManager) {
                locationManager.onChange.removeListener(onLocationManagerChange)
            }
        }
    }

    /**
     * For a geo-location, the season from the manager's geo-location info comes first, and info's
     * season is the fallback.
     */
    fun getSeasonId(): String? {
        threadController.checkThread()
        val seasonId = if (isGeoLocation) {
            geoLocationSeasonId ?: info?.seasonId
        } else {
            info?.seasonId
        }
        return seasonId
    }

    /**
     * Returns true if in the location its night at the given GMT time
     */
    fun isNightAtGmt(time: Long): Boolean {
        // Returns false when info or its earth position is missing. Otherwise night means the
        // computed sun elevation is below zero.
        threadController.checkThread()
        val value = info?.earthPosition
        var result = false
        if (value != null) {
            sunMoonStateComputer.setTimeGmt(time)
            val state = sunMoonStateComputer.getSunMoonState(value)
            result = state.sunElevation < 0.0
        }
        return result
    }

    /**
     * The manager listener is added on the first call only. mainId and isMainGeoLocation are
     * already updated when the checks below throw, but the subscriptions and GL fields are not.
     */
    fun mainSelect(locationId: String, glCallback: Task2) {
        App.getMainThreadController().checkThread()

        if (!isListeningToLocationManager) {
            isListeningToLocationManager = true
            locationManager.onChange.addListener(onLocationManagerChange)
        }

        mainId = LocationId.normalizeId(locationId)

        val resolvedId = locationManager.resolveId(mainId) ?: throw RuntimeException("resolvedId is null")
        val locationInfo = LocationInfoCollection.getOrNull(resolvedId)
        if (locationInfo == null) {
            // The resolved id is recorded for crash reports before throwing.
            CrashReporter.setStringKey("resolvedId", resolvedId)
            throw IllegalStateException("LocationInfo is null")
        }

        // Geo-location here needs "#home", the setting enabled, availability, and granted
        // permission, all four.
        val isGeoLocation = "#home" == mainId && locationManager.isGeoLocationEnabled() &&
            locationManager.isGeoLocationAvailable && LocationPermissions.isGranted()
        isMainGeoLocation = isGeoLocation
        val isStubLocation = locationManager.fixedHomeId == null
        val seasonId = locationManager.geoLocationInfo.seasonId
        if (!locationInfo.isComplete) {
            throw IllegalStateException("Location.select(), mainInfo is incomplete, id=${resolvedId}, skipped")
        }
        // turn off from previous location info
        mainInfo?.onChange?.removeListener(onMainInfoChange)
        mainInfo = locationInfo
        // sign up to the new location
        locationInfo.onChange.addListener(onMainInfoChange)

        val showDeviceTimeZone = toShowDeviceTimeZone(checkNotNull(mainId))
        val isHome = locationInfo.id == "#home" || locationInfo.id == locationManager.resolveHomeId()
        val timeZone = if (showDeviceTimeZone) TimeFormat.getDeviceTimeZone() else locationInfo.timeZone

        // make a copy to avoid concurrent modification
        // switch to GL thread
        val finalInfo = if (threadController.isOwnerThread()) locationInfo else locationInfo.copy()
        if (finalInfo !== locationInfo) finalInfo.seal()
        // Runs at once on the GL thread, otherwise it is posted. glCallback runs in every branch,
        // including disposed and already-selected.
        threadController.invokeOrPost {
            if (isDisposed) {
                glCallback.run()
                return@invokeOrPost
            }

            // Compares the raw locationId, not the normalized mainId. Repeating the same id sends
            // no event, although the main-thread subscription above was still redone.
            if (id == locationId) {
                // location was already selected
                glCallback.run()
                return@invokeOrPost
            }

            id = locationId
            this.isHome = isHome
            this.resolvedId = resolvedId
            this.isDeviceTimeZone = showDeviceTimeZone
            this.timeZone = timeZone

            // info is null only before the first selection or after reset(), which removes this
            // listener. The pair keeps at most one weather listener.
            if (this.info == null) {
                // start listening to the weather on the first selection
                weather.onChange.addListener(onWeatherChange)
            }
            val myInfo = LocationInfo(ServerLocationInfo())
            myInfo.setContent(finalInfo)
            this.info = myInfo
            this.isGeoLocation = isGeoLocation
            this.isStubLocation = isStubLocation
            this.geoLocationSeasonId = seasonId

            val delta = delta
            delta.all = true
            // switched tells listeners this is a new selection, not an update to the current one.
            delta.switched = true

            apply()

            glCallback.run()
        }

        // Called on the main thread, possibly before the GL block above has run.
        weather.locationSelected()
    }

    /**
     * Set main landscape and apply the change.
     */
    fun mainSelectLandscape(landscapeId: String) {
        App.getMainThreadController().checkThread()
        // Works on the city-level info resolved from mainId, not on the GL-side info.
        val cityId = locationManager.resolveCityIdOrNull(mainId) ?: error("Required value was null.")
        val info = LocationInfoCollection.get(cityId)
        // For a geo-location on the global landscape, the choice is stored in geoLocationInfo and
        // the city info stays "#global". Either branch returns early when nothing changes, so the
        // manager is not invalidated needlessly.
        if (isMainGeoLocation && "#global" == info.findLandscapeId()) {
            // geo-location with the global landscape, the landscape is kept in the geo-location info
            val geoInfo = locationManager.geoLocationInfo
            if (geoInfo.landscape == landscapeId) return
            info.landscapeId = "#global"
            geoInfo.landscape = landscapeId
        } else {
            // set landscape for regular location
            if (info.landscapeId == landscapeId) return
            info.landscapeId = landscapeId
        }
        // The info change is applied first, and then the manager is invalidated and applied so
        // that its listeners see the new landscape.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
    }

    /**
     * Clears the selected location.
     */
    fun reset() {
        // Clears only the GL-side fields. mainId, mainInfo and the main-thread listeners stay as
        // they are, so a later manager change still re-posts a selection.
        threadController.checkThread()
        id = null
        resolvedId = null
        if (info != null) {
            info = null
            weather.onChange.removeListener(onWeatherChange)
        }
        isGeoLocation = false
        isStubLocation = false
        geoLocationSeasonId = null

        val delta = delta
        delta.all = true
        delta.switched = true

        apply()
    }

    /**
     * Selects the location on the main thread.
     */
    fun select(locationId: String) {
        // Same as the two-argument form, with a callback that does nothing.
        select(locationId, object : Task2 {
            override fun run() {}
        })
    }

    fun select(locationId: String, glCallback: Task2) {
        // The work is always posted to the main thread, even from it, so mainSelect runs later and
        // any exception it throws surfaces there, not in the caller.
        App.getMainThreadController().post {
            mainSelect(locationId, glCallback)
        }
    }
}
