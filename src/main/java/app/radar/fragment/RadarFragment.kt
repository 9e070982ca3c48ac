/*
 * Shows a weather radar screen: a map with animated radar tile frames, a timeline seek bar with
 * play and pause, a precipitation color legend and a time badge. onCreate resolves the location,
 * the radar API number and the base URL from the arguments. onViewCreated binds the views, asks
 * the map factory for a map and starts loading weather cells. The map's one-time ready callback
 * builds the TileOverlayController and subscribes to its events. The tile loadState and the
 * weather-cell loadState both feed updateTimeBarState, and refreshRadar sets up the timeline once
 * more than one frame exists.
 */
package app.radar.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import anim.FadeAnimator
import app.activity.BaseFragment
import cells.WeatherCellsController
import app.log.Logger as AppLog
import app.common.DebugFlags
import config.RadarApiConfig
import app.common.AppContext
import app.log.Logger
import app.state.Devices
import locationpermission.LocationPermissions
import app.diagnostics.CrashReporter
import rallelix.AuthProvider
import rallelix.RallelixWebClient
import rallelix.RadarAuthManager
import app.graphics.CheckerboardDrawable
import app.host.YoHost
import app.locale.Localizer
import lang.Assertions
import text.StringUtils
import app.data.result.LoadState2
import app.geo.MapController
import app.geo.MarkerOptions2
import app.geo.ScreenPoint
import app.geo.ScreenProjection
import app.geo.YoLatLng
import map.tiles.TileRectCalculator
import app.log2.Log2
import request.RallelixRequestFactory
import app.globals.AppServices
import tiles.LocationCategory
import tiles.RadarSource
import tiles.RadarTile
import tiles.TileOverlayController
import radar.tile.TileState as RadarState
import app.sound.TimeFormat
import timeline.TimeLineValue
import bundle.BundleMapper
import app.display.DisplayUtils
import utils.ResourceUtils
import views.ProgressBarUtils
import views.ViewUtils
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import java.util.ArrayList
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Most lateinit fields are assigned in onViewCreated, bindViews or onMapReady, and reading one
 * earlier throws, so several methods check isInitialized first; destroyed, stopped and mapReady
 * follow the lifecycle callbacks.
 */
class RadarFragment : BaseFragment() {
    private lateinit var mapProjection: ScreenProjection
    private lateinit var map: MapController
    /**
     * Cleared in onStart and set again in onStop, alongside the banner controller's window-stopped
     * flag.
     */
    internal var stopped = true
    private lateinit var playButton: RadarPlayButton
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var controlBar: RadarTimeControlBar
    private lateinit var timeBadge: TextView
    private lateinit var timeControlTouchInterceptor: View
    private lateinit var userLocation: YoLatLng
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    /**
     * Set once onMapReady has run; onStart only starts async map creation while it is false, and
     * onDestroyView clears it so a recreated view builds a new map.
     */
    private var mapReady = false
    /**
     * Comes either from the extra_resolved_location_id argument or from the home id in onCreate;
     * initWeatherCells selects this id on its location.
     */
    private lateinit var resolvedLocationId: String
    /**
     * Only a default until onCreate recomputes it with categoryOf; it is passed to the
     * TileOverlayController.
     */
    private var locationCat = LocationCategory.UNITED_STATES
    /**
     * onCreate sets 0 only for United States locations whose remote-config flag is off, and 1 in
     * every other case.
     */
    private var radarApi = 1
    private lateinit var myLegendSection: View
    private lateinit var tileOverlayController: TileOverlayController
    /**
     * Set by mapTouchHandler when it claims a touch on a failed tile, and read and cleared by the
     * onTap handler in onMapReady.
     */
    private var selectedTile: RadarTile? = null
    /**
     * Checked by onSeekChanged and setRadarProgress so that controller events arriving after
     * onDestroyView change no views.
     */
    private var destroyed = false
    internal lateinit var weatherCellsController: WeatherCellsController
    internal var bannerController: AndroidBannerController? = null

    /**
     * Assigned in onCreate, which runs before onViewCreated logs it and onMapReady builds the web
     * client from it.
     */
    private lateinit var apiBaseUrl: String
    /**
     * When true, onMapReady attaches an auth provider to the web client before creating the auth
     * manager.
     */
    private var useAuthentication: Boolean = false
    /**
     * Reused by every touch in mapTouchHandler to hold the rounded touch position.
     */
    private val screenPoint = Point()

    init {
        // The fragment is not retained, so an orientation change rebuilds it and the landscape or
        // portrait view choices run again.
        retainInstance = false
        setLogTag("RadarFragment")
    }

    // Claims map touches that land on a tile which failed to load, so that the tile can be retried
    private val mapTouchHandler: (MotionEvent) -> Boolean = { ev: MotionEvent ->
        screenPoint.set(ev.x.roundToInt(), ev.y.roundToInt())
        val p = mapProjection.fromScreenLocation(ScreenPoint(screenPoint.x, screenPoint.y))
        val rect = map.visibleRegion.latLngBounds
        val tile: RadarTile? = tileOverlayController.findTileAt(p, rect)

        var hasInterceptingTile = false
        if (tile != null && tile.state == RadarState.STATE_ERROR) {
            // The value of this if/else chain is the lambda's result: true claims the touch for
            // the intercept view, false lets the map handle it.
            Log2.logVerbose("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
            // The tile's geographic bounds are projected to a screen rectangle and tested against
            // the raw screen coordinates of the touch.
            hasInterceptingTile = TileRectCalculator.computeTileRect(mapProjection, tile.bounds)
                .contains(ev.rawX, ev.rawY)
            if (hasInterceptingTile) {
                // Remembered so that the tap that follows can retry this tile.
                selectedTile = tile
                Log2.logVerbose("YoRadar::RadarFragment", "intercepting tile touch")
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Fills the three legend sections with a left-to-right gradient each, drawn from the matching
     * row of colors, and the localized titles Rain, Sleet and Snow; ids, colors and titles are
     * matched by index.
     */
    private fun initLegend(parent: View) {
        val ids = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        val colors = arrayOf(
            intArrayOf(-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116,
                -8650628),
            intArrayOf(-14114, -7599511),
            intArrayOf(-12783366, -16449451)
        )
        val titles = arrayOf(Localizer.get("Rain"), Localizer.get("Sleet"), Localizer.get("Snow"))
        for (i in ids.indices) {
            val section = parent.findViewById<View>(ids[i])
            val colorView = section.findViewById<View>(R.id.image)
            // Reverses the row in place so gradients run the other way in right-to-left layouts;
            // the arrays are rebuilt on each call, so the change never builds up.
            reverseIfRtl(colors[i])
            val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors[i])
            drawable.cornerRadius = resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()
            colorView.background = drawable
            val titleView = section.findViewById<TextView>(R.id.title)
            titleView.text = titles[i]
            // Only the Sleet section is widened, and only for long-text locales: width = max(60dp,
            // title width − 2·margin). With a 200px title and a 16px margin it becomes 168px,
            // unless 60dp is larger.
            if (i == 1) {
                if (Devices.isLongTextLocale()) {
                    // A measure spec of 0 means UNSPECIFIED, so measuredWidth is the title's
                    // natural single-line width.
                    titleView.measure(0, 0)
                    val width = titleView.measuredWidth
                    val lp = colorView.layoutParams
                    val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
                    lp.width = max(DisplayUtils.dpToPx(activity, 60), width - margin * 2)
                    colorView.layoutParams = lp
                }
            }
        }
    }

    /**
     * Sizes the touch interceptor to the control wrapper's current height, which must already have
     * been laid out; refreshRadar calls this after setupPlayButtons.
     */
    private fun adjustTimeControlHeight() {
        val parent = findViewById(R.id.control_wrapper)
        val interceptor = timeControlTouchInterceptor
        val lp = interceptor.layoutParams
        lp.height = parent.height
        timeControlTouchInterceptor.layoutParams = lp
        if (isLandscape()) {
            // In landscape the legend lives in the bottom section and is shown only once radar
            // frames exist.
            myLegendSection.visibility = View.VISIBLE
        }
    }

    /**
     * Marks the timeline as loaded and hands a copy of the current tile list to the weather-cell
     * controller, so later changes to the overlay's list do not reach it.
     */
    private fun showWeatherCells() {
        AppLog.info("YoRadar::RadarFragment", "showWeatherCells")
        controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADED)
        val radarTileList = ArrayList(tileOverlayController.weatherCells)
        weatherCellsController.setCells(radarTileList)
        val weatherCellsBar = controlBar.timeLineSeekBar.weatherCellsBar

        // setCellsBar expects the placeholder bar, so it is called only while the placeholder is
        // still in place. Later calls update the bar that replaced it.
        if (weatherCellsBar.isPlaceholder()) {
            weatherCellsController.setCellsBar(weatherCellsBar)
        }
        weatherCellsBar.setWeatherCells(weatherCellsController.getCellsList())
    }

    /**
     * Combines the tile overlay's state with the weather-cell state into one timeline state, and
     * the first matching branch wins. radarOk is true while tiles are loading. Tiles loading with
     * cells in PROGRESS gives LOADING_WEATHER, tiles loading with cells in SUCCESS shows the
     * cells, and cells in SUCCESS alone gives LOADING. Both failing gives ERROR, and tiles loading
     * with cells failing gives ERROR_LOADING_WEATHER.
     */
    private fun updateTimeBarState() {
        // Before onMapReady creates the overlay controller, both radar flags are false, so only
        // the cell-only branches can match.
        val radarOk = this::tileOverlayController.isInitialized && tileOverlayController.loadState.value.isLoading
        val radarFailed = this::tileOverlayController.isInitialized && tileOverlayController.loadState.value.isError
        val cellsLoading = weatherCellsController.loadState.value == LoadState2.PROGRESS
        val cellsOk = weatherCellsController.loadState.value == LoadState2.SUCCESS
        val cells = weatherCellsController.loadState.value == LoadState2.ERROR
        if (radarOk && cellsLoading) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING_WEATHER)
        } else if (cellsLoading) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (radarOk && cellsOk) {
            showWeatherCells()
        } else if (cellsOk) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (radarOk && cells) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR_LOADING_WEATHER)
        } else if (radarFailed && cells) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR)
        } else if (cells) {
            controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else {
            // Reached, for example, when neither controller has started loading.
            AppLog.info("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * The progress value is an index into the overlay's frame list, so it must lie in 0 until
     * size. The frame time is shown in the location's time zone, and checkNotNull throws if the
     * cell info is not loaded yet.
     */
    private fun showTimeBadge(progress: Int) {
        val tile = tileOverlayController.weatherCells[progress]
        val timeMillis = tile.time
        val info = weatherCellsController.getCellInfo().info
        checkNotNull(info)
        val dateTime = TimeFormat.toLocalTime(timeMillis, info.timeZone)
        var text = TimeLineSeekBar.formatTime(dateTime)

        // For sources other than NWS_RADAR, the live frame shows the LIVE label instead of a clock
        // time.
        if (tileOverlayController.source != RadarSource.NWS_RADAR) {
            if (tile.isLive) {
                text = Localizer.get("LIVE")
            }
        }

        timeBadge.text = text
        timeBadge.visibility = View.VISIBLE
    }

    /**
     * Called by the seek bar listener for every distinct progress value. A user drag jumps the
     * overlay to that frame and puts the button into its play action, since playback pauses on a
     * manual seek.
     */
    fun onSeekChanged(progress: Int, fromUser: Boolean) {
        if (destroyed) {
            return
        }
        if (fromUser) {
            val tile = tileOverlayController.weatherCells[progress]
            tileOverlayController.seekToFrame(tile)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        if (!this::tileOverlayController.isInitialized) {
            return
        }
        // The badge follows the animation while it plays and follows the finger while the user
        // drags.
        if (tileOverlayController.isPlaying || fromUser) {
            showTimeBadge(progress)
        }
    }

    /**
     * Fades the badge only if it is visible, so repeated stop events do not restart the fade.
     */
    private fun hideTimeBadge() {
        if (timeBadge.visibility != View.VISIBLE) {
            return
        }
        FadeAnimator.fadeOut(timeBadge)
    }

    /**
     * Recolors the spinner and the section background on every call, then shows or hides only the
     * spinner.
     */
    private fun setProgressVisible(value: Boolean) {
        val progressBar: ProgressBar = findViewById(R.id.progress_bar) as ProgressBar
        ProgressBarUtils.setColor(progressBar, R.color.radar_progress_color)
        ViewUtils.setVisible(progressBar, value)
        val progressSection = findViewById(R.id.horizontal_progress_section)
        val color =
            ContextCompat.getColor(this.requireContext(), R.color.radar_grey_transparent)
        progressSection.setBackgroundColor(color)
    }

    fun setUserLocation(value: YoLatLng) {
        userLocation = value
    }

    /**
     * Forwards the overlay's playback position to the seek bar, ignoring calls after destroy or
     * before bindViews has bound controlBar.
     */
    fun setRadarProgress(value: Int) {
        if (destroyed) {
            return
        }
        if (this::controlBar.isInitialized) {
            controlBar.timeLineSeekBar.setProgress(value)
        }
    }

    /**
     * Rebuilds the timeline from the overlay's frames. Each frame gets a label (LIVE or its local
     * time) and a position i/(n−1). With 5 frames the positions are 0, 0.25, 0.5, 0.75 and 1.
     * refreshRadar calls this only when there are at least two frames, so the divisor is at least
     * 1.
     */
    private fun setupSeekBar() {
        val timeLineSeekBar = controlBar.timeLineSeekBar
        val radarTiles = tileOverlayController.weatherCells
        if (radarTiles.isEmpty()) {
            return
        }
        val LIVE_LABEL = Localizer.get("LIVE")
        // Stays −1 when no frame is live, and that value is passed to setProgress unchanged.
        var nowIndex = -1
        for ((i, radarTile) in radarTiles.withIndex()) {
            if (radarTile.isLive) {
                nowIndex = i
                break
            }
        }

        val maxProgress = radarTiles.size - 1
        timeLineSeekBar.setMax(maxProgress)

        val values = ArrayList<TimeLineValue>()
        val info = weatherCellsController.getCellInfo().info
        // Throws if the weather-cell location info has not loaded, because labels need its time
        // zone.
        checkNotNull(info)

        for ((i, cell) in radarTiles.withIndex()) {
            var label = LIVE_LABEL
            if (!cell.isLive) {
                val dateTime = TimeFormat.toLocalTime(cell.time, info.timeZone)
                label = TimeLineSeekBar.formatTime(dateTime)
            }
            val value = TimeLineValue(label, cell.isLive, cell.time, i.toFloat() / (radarTiles.size - 1))
            values.add(value)
        }

        timeLineSeekBar.setValues(values)

        timeLineSeekBar.setProgress(nowIndex)
        timeLineSeekBar.setProgressChangeListener(object : TimeLineSeekBar.ProgressChangeListener {
            // Drops repeated progress values so onSeekChanged runs only on real changes. Because
            // it starts at 0, a first report of progress 0 is dropped too.
            private var last = 0
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (last == progress) {
                    return
                }
                last = progress
                onSeekChanged(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekStart()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekStop()
            }
        })
    }

    /**
     * Shows the map service's error dialog when the service is unavailable.
     */
    private fun checkMapService(): Boolean {
        if (this.map.isMapServiceAvailable) {
            return true
        } else {
            this.map.showErrorDialog()
            return true
        }
    }

    /**
     * Prepares the timeline and ties play and pause on the current playButton to the overlay's
     * play and pause. bindViews decides which button that is: the control bar's own in landscape,
     * the separate top button in portrait.
     */
    private fun setupPlayButtons() {
        val timeLineSeekBar = controlBar.timeLineSeekBar
        timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADED)
        val info = weatherCellsController.getCellInfo().info
        checkNotNull(info)
        // The time zone must be set before setupSeekBar builds its labels.
        timeLineSeekBar.timeZone = info.timeZone
        setupSeekBar()

        playButton.onPlay.add {
            tileOverlayController.play()
        }

        playButton.onPause.add {
            tileOverlayController.pause()
        }

        // Asks the wrapper to lay out again now that the timeline holds values.
        findViewById(R.id.control_wrapper).requestLayout()
    }

    /**
     * The seek bar's tracking callbacks bracket a drag, telling the overlay when manual seeking
     * begins and ends.
     */
    fun onSeekStart() {
        Log2.log("YoRadar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.onSeekStart()
    }

    fun onSeekStop() {
        Log2.log("YoRadar::RadarFragment", "onStopTrackingTouch")
        // The badge is hidden before the overlay is told the drag has ended.
        hideTimeBadge()
        tileOverlayController.onSeekStop()
    }

    /**
     * A new controller is built for each view, bound to a location that selects
     * resolvedLocationId. Every load-state change reruns updateTimeBarState, which uses
     * controlBar, so bindViews has to run before this.
     */
    private fun initWeatherCells() {
        weatherCellsController = WeatherCellsController()
        weatherCellsController.setLandscape(isLandscape())
        val locationManager = YoHost.get().model.locationManager
        val location = Location(locationManager, "radar")
        location.mainSelect(resolvedLocationId) {}
        weatherCellsController.setLocation(location)
        weatherCellsController.loadState.observe { value: LoadState2 ->
            updateTimeBarState()
        }
        weatherCellsController.refresh()
    }

    /**
     * Picks the views for the current orientation. In landscape the time badge is the landscape
     * one and playButton is replaced by the control bar's button, so the later setup uses the
     * visible button.
     */
    private fun bindViews() {
        controlBar = findViewById(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findViewById(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findViewById(R.id.portrait_time_badge) as TextView
        if (isLandscape()) {
            timeBadge = findViewById(R.id.landscape_time_badge) as TextView
        }
        val timeLineSeekBar = controlBar.timeLineSeekBar
        val landscape = isLandscape()
        controlBar.setPlayVisible(landscape)
        if (landscape) {
            playButton = controlBar.playButton
        }
        ViewUtils.setVisible(separatePlayButton, !isLandscape())
        // WeatherCellsUpdater runs once the bottom section has been laid out.
        ViewUtils.doOnLayout(bottomSection, WeatherCellsUpdater(timeLineSeekBar, this))
        Log2.log("YoRadar::RadarFragment", "onRetry")
        // The retry action reloads the tiles through the overlay controller, which exists only
        // after onMapReady, and then recomputes the timeline state.
        timeLineSeekBar.onRetry.observe {
            tileOverlayController.load()
            updateTimeBarState()
        }
        timeLineSeekBar.onWeatherRetry.observe { weatherCellsController.refresh() }
    }

    /**
     * Runs once, when the map is ready. It styles and positions the map and adds the user marker.
     * It then builds the web client, auth manager and TileOverlayController, and subscribes to the
     * controller's events. load() comes last, after every observer is registered.
     */
    private fun onMapReady(map: MapController) {
        this.map = map
        map.uiSettings.isZoomControlsEnabled = false
        mapProjection = map.getMapProjection()
        if (resources.getBoolean(R.bool.isNightMode)) {
            this.map.loadStyle(R.raw.mapstyle_night)
        }
        // The camera opens on the user position at zoom 6.
        this.map.moveCamera(this.userLocation, 6)
        Log2.log("YoRadar::RadarFragment", "onMapReady: locationCat=%s", this.locationCat)
        mapReady = true
        val position = YoLatLng(this.userLocation.latitude, this.userLocation.longitude)
        val options = MarkerOptions2(R.drawable.ic_map_marker_blue, position, 0.9f)
        this.map.addMarkerFromResource(options)
        val api = RallelixWebClient(this.apiBaseUrl)
        if (this.useAuthentication) {
            api.setAuthProvider(object : AuthProvider {
                // Each call returns a new random token, an expiresIn of 24·3600 = 86400 and the
                // current time in milliseconds.
                override fun authenticate(): AuthenticationData {
                    val authenticationData = AuthenticationData()
                    authenticationData.accessToken = UUID.randomUUID().toString()
                    authenticationData.expiresIn = 24 * 3600
                    authenticationData.timestamp = System.currentTimeMillis()
                    return authenticationData
                }
            })
        }
        val authManager: RadarAuthManager = RadarAuthManager(api)
        val isTransparent = this.map.applyTransparencyToTiles
        tileOverlayController = TileOverlayController(
            this.map, locationCat, radarApi, RallelixRequestFactory(authManager, isTransparent))
        // Two checkerboard icons are rendered, a normal one and a highlighted one (the second
        // argument is true).
        tileOverlayController.setNormalIcon(CheckerboardDrawable.renderIcon(this.requireActivity(), false))
        tileOverlayController.setHighlightIcon(CheckerboardDrawable.renderIcon(this.requireActivity(), true))
        tileOverlayController.onProgressChange.observe { progress -> setRadarProgress(checkNotNull(progress)) }
        tileOverlayController.onStopped.observe {
            hideTimeBadge()
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        // The badge reads the seek bar's current progress, which onProgressChange has already
        // updated through setRadarProgress.
        tileOverlayController.onFrameChanged.observe { showTimeBadge(controlBar.timeLineSeekBar.seekBarWithLabel.progress) }
        tileOverlayController.setOnZoomChange { value: Int ->
            if (DebugFlags.isDevMode) {
                Toast.makeText(activity,
                    "Zoom changed to $value",
                    Toast.LENGTH_SHORT).show()
            }
        }

        // The interceptor claims touches on failed tiles, and onTap then decides whether the tap
        // should retry the tile.
        mapTouchInterceptView.interceptor = (mapTouchHandler)
        mapTouchInterceptView.onTap.add {
            val event = checkNotNull(it)
            // onTap expects mapTouchHandler to have set selectedTile; when it is null this throws.
            val tile: RadarTile = selectedTile ?: error("Required value was null.")
            val contains = TileRectCalculator.computeTileRect(mapProjection, tile.bounds)
                .contains(event.rawX, event.rawY)
            // The tile is retried only if the tap still falls inside its screen rectangle, and the
            // selection is cleared either way.
            if (contains) {
                tileOverlayController.retryTile(tile)
            }
            selectedTile = null
        }

        tileOverlayController.onLoadingStarted.observe { value ->
            Log2.log("YoRadar::RadarFragment", "onLoadingStarted: %s", value)
            setProgressVisible(true)
        }

        tileOverlayController.onLoadingFinished.observe {
            Log2.log("YoRadar::RadarFragment", "onLoadingFinished")
            setProgressVisible(false)
        }

        // A loading state calls refreshRadar to build the timeline from the frames seen so far. An
        // error hides the spinner, marks the timeline as failed and posts a centered Network error
        // toast.
        tileOverlayController.loadState.observe {
            val state = checkNotNull(it)
            if (state.isLoading) {
                refreshRadar()
            }
            else if (state.isError) {
                // Once the fragment has no activity, errors are ignored, since the toast needs an
                // activity context.
                if (activity == null) {
                    return@observe
                }
                setProgressVisible(false)
                controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR)
                controlBar.post {
                    val toast = Toast.makeText(activity, Localizer.get("Network error"), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }
        }

        tileOverlayController.load()

        val reset = this.findViewById(R.id.reset_tiles)
        reset.setOnClickListener { tileOverlayController.resetTiles() }

        val debugTiles = findViewById(R.id.show_debug_tiles)
        debugTiles.setOnClickListener {
            tileOverlayController.showDebugTiles()
        }

        val zoomIn: View = findViewById(R.id.zoom_in)
        zoomIn.setOnClickListener { tileOverlayController.zoomIn() }

        val zoomOut: View = findViewById(R.id.zoom_out)
        zoomOut.setOnClickListener { tileOverlayController.zoomOut() }

        // Turns off the overlay's tile loader, so no further tiles are fetched until something
        // enables it again.
        val test1: View = findViewById(R.id.test1)
        test1.setOnClickListener {
            tileOverlayController.tileLoader.enabled = false
        }

        val dump: View = findViewById(R.id.dump_state)
        dump.setOnClickListener {
            tileOverlayController.dumpState()
        }
    }

    /**
     * Both the global visible rectangle and the raw event position are in screen coordinates, so
     * they can be compared directly.
     */
    private fun isOutsidePlayButton(ev: MotionEvent): Boolean {
        val rect = Rect()
        playButton.getGlobalVisibleRect(rect)
        val hit = rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
        return !hit
    }

    /**
     * Sets the user position, resolvedLocationId, locationCat, radarApi and apiBaseUrl from the
     * arguments, all before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val javaObj = byteArrayOf()
        val charset = Charsets.UTF_8
        val str = String(javaObj, charset)
        val args = this.requireArguments()
        val yoLocationManager = YoModel.locationManager
        var lat = 40.705311
        var lon = -74.2581954

        // The extra_lat and extra_long arguments are used when present, otherwise the fixed
        // fallback coordinates.
        setUserLocation(YoLatLng(args.getDouble("extra_lat", lat), args.getDouble("extra_long", lon)))
        var location = LocationInfoCollection.get(yoLocationManager.resolveHomeId())
        val locationIdOrNull = args.getString("extra_resolved_location_id")
        // Without a given location id, the position comes from geolocation if it is enabled,
        // supported and permitted. Otherwise it comes from the home location. NaN marks that
        // geolocation provided nothing.
        if (locationIdOrNull != null) {
            resolvedLocationId = locationIdOrNull
        }
        else {
            lat = Double.NaN
            lon = Double.NaN

            if (yoLocationManager.isGeoLocationEnabled && Devices.isGeoLocationSupported()
                && LocationPermissions.isGranted()) {
                val geoLocationInfo = yoLocationManager.geoLocationInfo
                lat = geoLocationInfo.latitude
                lon = geoLocationInfo.longitude
            }
            if (lat.isNaN()) {
                val position = location.earthPosition
                lat = position.latitude
                lon = position.longitude
            }
            resolvedLocationId = yoLocationManager.resolveHomeId()
            setUserLocation(YoLatLng(lat, lon))
        }
        val resolvedLocation = LocationInfoCollection.getOrNull(resolvedLocationId)
        // An unknown id is reported with both ids attached, and the home location is still used to
        // choose the category.
        if (resolvedLocation == null) {
            CrashReporter.setStringKey("EXTRA_RESOLVED_LOCATION_ID", args.getString("extra_resolved_location_id"))
            CrashReporter.setStringKey("resolvedLocationId", resolvedLocationId)
            CrashReporter.recordException(IllegalStateException("location not found"))
        }
        else {
            location = resolvedLocation
        }
        locationCat = categoryOf(location)
        radarApi = 1
        // United States locations use API 0 unless the remote config flag switches them to API 1;
        // every other category uses API 1.
        if (locationCat == LocationCategory.UNITED_STATES) {
            radarApi = 0
            if (YoModel.remoteConfig.getBoolean("rallelix_radar_us_enabled")) {
                radarApi = 1
            }
        }

        val bundleBaseUrl = BundleMapper.getString(args, "extra_base_url")
        val baseUrl = if (!Devices.isHttpsUnsupported()) bundleBaseUrl else null
        apiBaseUrl = baseUrl ?: bundleBaseUrl.replace("https://", "http://")
        val networkId = BundleMapper.getString(args, "extra_network_id")
        val providerId = BundleMapper.getString(args, "extra_content_provider_id")
        // The radar API configuration receives the final URL together with the network and
        // content-provider ids from the arguments.
        RadarApiConfig.configure(apiBaseUrl, networkId, providerId)
        Logger.log(StringUtils.concat("radarApi=", radarApi.toString(), "locationCat=", locationCat.toString(),
            "locationId=", resolvedLocationId))
    }

    override fun doCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.radar_fragment, container, false)
    }

    /**
     * destroyed is set first, so that controller events fired during disposal leave the views
     * alone. The overlay, the map and the weather-cell controller are disposed only if they were
     * created. mapReady is cleared so a new view builds its map again.
     */
    override fun onDestroyView() {
        Log2.log("YoRadar::RadarFragment", "onDestroyView")
        destroyed = true
        bannerController?.dispose()
        bannerController = null
        CrashReporter.setBooleanKey("myIsDestroyed", true)
        if (this::tileOverlayController.isInitialized) {
            tileOverlayController.dispose()
        }
        val mapTouchInterceptView: MapTouchInterceptView = mapTouchInterceptView
        // Removing the tap handlers and the interceptor drops the view's references to this
        // fragment's lambdas.
        mapTouchInterceptView.onTap.removeAll()
        mapTouchInterceptView.interceptor = null
        if (this::map.isInitialized) {
            map.dispose()
        }
        mapReady = false
        if (this::weatherCellsController.isInitialized) {
            weatherCellsController.dispose()
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // checkMapService shows the error dialog when the map service is unavailable.
        val map = checkMapService()
        // The async map build runs only until onMapReady has set mapReady, so a restart reuses the
        // existing map.
        if (!mapReady && map) {
            this.map.createMapAndLoadAsync(R.id.map)
        }
        stopped = false
        bannerController?.setWindowStopped(false)
        this.map.onStart()
    }

    /**
     * The setup order matters. The map is created and its one-time ready callback registered.
     * playButton defaults to the separate button, then bindViews may switch it and
     * initWeatherCells needs the bound control bar. The play button stays disabled until
     * refreshRadar has frames.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        destroyed = false
        ViewUtils.setVisible(findViewById(R.id.buy_button) as Button, false)
        val context = requireActivity()
        val mapFactory = AppServices.getMapFactory()
        // The factory's map must not be null; its ready event calls onMapReady once.
        map = checkNotNull(mapFactory.createMap(this.requireActivity()))
        map.onMapReady.addOnce { onMapReady(map) }
        mapTouchInterceptView = findViewById(R.id.map_toch_intercept_view) as MapTouchInterceptView
        Log2.enabled = true
        Log2.verbose = DebugFlags.isDebugBuild
        Log2.log("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)
        setProgressVisible(false)
        separatePlayButton = findViewById(R.id.top_button) as RadarPlayButton
        ViewUtils.setVisible(separatePlayButton, !isLandscape())
        playButton = separatePlayButton
        myLegendSection = findViewById(R.id.control_bar_legend)
        if (isLandscape()) {
            myLegendSection = findViewById(R.id.landscape_mode_bottom_legend)
        }
        // The legend is shown here, but in landscape adjustTimeControlHeight shows it again once
        // radar frames arrive.
        myLegendSection.visibility = View.VISIBLE
        initLegend(myLegendSection)
        bindViews()
        initWeatherCells()
        applyTint(
            timeBadge,
            ResourceUtils.getDrawable(context, R.drawable.ic_round_rect),
            ContextCompat.getColor(context, R.color.radar_grey_transparent)
        )
        val timeLineSeekBar = controlBar.timeLineSeekBar
        val touchInterceptor = findViewById(R.id.touch_interceptor)
        // Drags across the control area are routed to the timeline seek bar. Action codes 0, 1 and
        // 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE.
        touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
            private var seeking = false
            private var tracking = false

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                var consume: Boolean
                // Events are examined only on a down or while a gesture is being tracked; anything
                // else passes through.
                if (event.action == 0 || tracking) {
                    consume = true
                    when(event.action) {
                        0 -> {
                            // A down on the play button or on a seek bar button is not consumed,
                            // so that control handles it.
                            if (!isOutsidePlayButton(event)) {
                                consume = false
                            } else {
                                if (controlBar.timeLineSeekBar.isTouchOnButton(event)) {
                                    consume = false
                                } else {
                                    tracking = true
                                    // Any other down starts tracking and is consumed even when
                                    // seeking is not possible yet, so the gesture does not reach
                                    // the views underneath.
                                    seeking = timeLineSeekBar.canSeek()
                                    consume = if (!timeLineSeekBar.canSeek()) {
                                        true
                                    } else {
                                        timeLineSeekBar.startSeeking()
                                        timeLineSeekBar.handleTouch(event)
                                        true
                                    }
                                }
                            }
                        }
                        1 -> {
                            // An up ends the gesture and is passed to the seek bar if seeking,
                            // so seeking stops. The next gesture must start with a fresh down
                            // before anything is consumed again.
                            if (seeking) {
                                timeLineSeekBar.handleTouch(event)
                            }
                            tracking = false
                            seeking = false
                        }
                        // Moves reach the seek bar only while seeking; while only tracking, they
                        // are still consumed.
                        2 -> if (seeking) {
                            timeLineSeekBar.handleTouch(event)
                        }
                    }
                } else {
                    consume = false
                }
                return consume
            }
        })
        timeControlTouchInterceptor = touchInterceptor
        playButton.disable()
        // Only unlicensed users in portrait get the banner layout listener.
        if (!isLicensed()) {
            if (!isLandscape()) {
                view.viewTreeObserver.addOnGlobalLayoutListener(BannerLayoutListener(view, this))
            }
        }
    }

    /**
     * Called each time tile loading reports progress. Once at least two frames exist, it builds
     * the timeline and play buttons, sizes the touch interceptor, enables playback and updates the
     * timeline state.
     */
    private fun refreshRadar() {
        Assertions.assertNotNull(this.tileOverlayController, "myTileOverlayController is null already")
        if (!this::tileOverlayController.isInitialized) {
            val isMain = AppContext.get().isMainThread
            val message = String.format("%s, isMain=%b",
                *arrayOf("myTileOverlayController is null already",
                    isMain))
            Logger.logException(IllegalStateException(message))
            return
        }

        // With zero or one frame there is nothing to animate, and setupSeekBar's i/(n−1) positions
        // need n ≥ 2.
        if (tileOverlayController.weatherCells.size <= 1) {
            return
        }
        setupPlayButtons()
        adjustTimeControlHeight()
        playButton.enable()
        updateTimeBarState()
        // The spinner stays visible while weather cells are still loading.
        if (this.weatherCellsController.loadState.value
                .equals(LoadState2.PROGRESS)
        ) {
            return
        }
        setProgressVisible(false)
    }

    /**
     * Pauses the overlay and resets the button to its play action, so that after onStart playback
     * resumes only when the user starts it.
     */
    override fun onStop() {
        if (this::tileOverlayController.isInitialized) {
            tileOverlayController.onStop()
        }
        if (this::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        map.onStop()
        stopped = true
        bannerController?.setWindowStopped(true)
        super.onStop()
    }

    /**
     * Reverses the array in place for right-to-left layouts. For [a, b, c, d, e], half is 2, so
     * 0↔4 and 1↔3 are swapped and c stays in the middle.
     */
    private fun reverseIfRtl(a: IntArray) {
        if (resources.getBoolean(R.bool.is_rtl)) {
            val half = a.size / 2
            for (i in 0 until half) {
                val pos = a.size - 1 - i
                val t = a[pos]
                a[pos] = a[i]
                a[i] = t
            }
        }
    }

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    private fun isLicensed(): Boolean {
        return YoModel.licenseManager.isUnlimited
    }

    fun getOrientation(): Int {
        return resources.configuration.orientation
    }

    fun getUserLocation(): YoLatLng {
        return this.userLocation
    }

    fun setBannerController(bannerController: AndroidBannerController?) {
        this.bannerController = bannerController
    }

    companion object {

        /**
         * The checks run in order: USA first, then the European radar country list, then two fixed
         * country ids. Every other location is OTHER.
         */
        fun categoryOf(location: LocationInfo): LocationCategory {
            var locationCat = LocationCategory.OTHER
            var countryId = location.countryId

            if (location.isUsa) {
                locationCat = LocationCategory.UNITED_STATES
            }
            else if (LocationConstants.isRallelixEuropeanRadarCountry(countryId)) {
                locationCat = LocationCategory.EU
            }
            else if ("1861060" == countryId) {
                locationCat = LocationCategory.JAPAN
            }
            else if ("2077456" == countryId) {
                locationCat = LocationCategory.AUSTRALIA
            }
            return locationCat
        }

        fun buildBaseArgs(): Bundle {
            val args = Bundle()
            val serverName = DebugOptions.mapServerName
            var baseUrl: String? = null
            if (serverName != null) {
                baseUrl = "http://" + serverName + "." + YoModel.getRootDomain()
            }
            if (baseUrl == null) {
                baseUrl = YoModel.remoteConfig.getRallelixRadarBaseUrl()
            }
            val companion: YoRadar.Companion = YoRadar.Companion
            // Missing remote-config strings are passed to parseConfigString as empty strings.
            val networkId = companion.parseConfigString(
                YoModel.remoteConfig.getString("network_id_new") ?: ""
            )
            val providerId = companion.parseConfigString(
                YoModel.remoteConfig.getString("content_provider_id_new") ?: ""
            )
            args.putString("extra_base_url", baseUrl)
            args.putString("extra_network_id", networkId)
            args.putString("extra_content_provider_id", providerId)
            return args
        }

        /**
         * Builds a separate, mutated copy of the drawable, so setting its color does not change
         * other users of the same resource. Drawables that are not GradientDrawable are ignored,
         * and the view's background stays as it was.
         */
        private fun applyTint(view: View, drawable: Drawable, color: Int) {
            val newDrawable: Drawable =
                checkNotNull(drawable.constantState).newDrawable().mutate()
            if (newDrawable is GradientDrawable) {
                newDrawable.setColor(color)
                view.background = newDrawable
            }
        }

        /** The arguments of the radar screen (RadarActivity's extras) for a position and location. */
        fun createArgs(latitude: Double, longitude: Double, locationId: String?): Bundle =
            buildArgs(latitude, longitude, locationId)

        /**
         * Coordinates are stored only when both are numbers; otherwise onCreate falls back to its
         * default coordinates. A null location id makes onCreate resolve the home or geolocated
         * position instead.
         */
        fun buildArgs(lat: Double, long: Double, resolvedLocationId: String?): Bundle {
            val args = buildBaseArgs()
            if (!lat.isNaN() && !long.isNaN()) {
                args.putDouble("extra_lat", lat)
                args.putDouble("extra_long", long)
            }
            args.putString(
                "extra_resolved_location_id", resolvedLocationId)
            return args
        }
    }

}
