/*
 * Shows a dialog for reporting the current weather: the user picks one of seven conditions and how
 * long to keep it. Picking an item stores it right away in WeatherManager.userWeather, and picking
 * it again clears that and cancels ReportWeatherWorker. Send builds a WeatherWorkData from the geo
 * location, or else from the home location, and starts the worker. createDialog restores an
 * unexpired earlier choice, creates rootView and calls setupViews, which rebuilds the layout
 * inside that root when the orientation changes. The chosen interval is kept in
 * UserWeatherOptions.keepWeatherMs.
 */
package app.report

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.activity.BaseDialogFragment
import app.diagnostics.Analytics2
import astro.SunMoonStateComputer
import app.locale.Localizer
import app.log.Logger
import app.sound.TimeFormat
import app.weather.WeatherItem
import app.weather.WeatherItemAdapter
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherWorkData
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

class ReportWeatherDialogFragment : BaseDialogFragment() {
    private lateinit var rootView: ViewGroup
    /**
     * Orientation the current layout was built for, compared in onConfigurationChanged.
     */
    private var orientation = 0
    /**
     * Index into weatherItems, or -1 when nothing is selected. sendReport requires it to be at
     * least 0.
     */
    private var selectedIndex: Int
    private var selectionChanged: Boolean = false
    /**
     * Index shared by intervalsMs and intervalLabels.
     */
    private var intervalIndex: Int = 0
    private val intervalsMs: Array<Long>
    private val intervalLabels: Array<String>
    private val weatherItems: List<WeatherItem>
    /**
     * Called after the fragment's own dismiss handling.
     */
    var onDismissListener: DialogInterface.OnDismissListener? = null
    var sent: Boolean = false
    private val distanceCalculator = SunMoonStateComputer()
    /**
     * Filled from WeatherManager.userWeather in createDialog.
     */
    private val userWeather = UserWeather()

    init {
        val items = arrayOf(
            WeatherItem("rain"),
            WeatherItem("overcast"),
            WeatherItem("partlyCloudy"),
            WeatherItem("clear"),
            WeatherItem("thunderstorm").also { it.bitmapId = R.drawable.weather_icons_large_15 },
            WeatherItem("snow"),
            WeatherItem("snowAndRain")
        )
        // The list order fixes the indices held in selectedIndex.
        this.weatherItems = listOf(*items)
        this.intervalLabels = arrayOf(
            "15 " + Localizer.get("m"),
            "30 " + Localizer.get("m"),
            "1 " + Localizer.get("h")
        )
        // These line up with the labels: 900000 ms is 15 minutes, 1800000 is 30 minutes and
        // 3600000 is 1 hour.
        this.intervalsMs = arrayOf(900 * 1000L, 1800 * 1000L, 3600 * 1000L)
        selectedIndex = -1
    }

    /**
     * These views are looked up on every access, so they follow the layout that setupViews
     * inflated last. rootView must be assigned in createDialog first.
     */
    private val recyclerView: RecyclerView
        get() = rootView.findViewById<RecyclerView>(R.id.recycler_view)!!

    private val descriptionView: TextView?
        get() = rootView.findViewById<TextView>(R.id.weather_description)

    private val sendButton: Button
        get() = rootView.findViewById<Button>(R.id.button)!!

    private val homeLocation: LocationInfo
        get() {
            return LocationInfoCollection.get(locationManager.resolveHomeId())
        }

    /**
     * For example, intervalIndex 1 gives 1800000.
     */
    private val keepWeatherMs: Long
        get() = intervalsMs[intervalIndex]

    private val locationManager: LocationManager
        get() = YoModel.locationManager


    private fun onWeatherItemClick(it: WeatherItem) {
        val position = weatherItems.indexOf(it)
        // Clicking the already selected item gives false and deselects it. With selectedIndex 2, a
        // click on index 2 clears the report, and a click on index 0 selects it.
        val isSelected = position != selectedIndex
        Logger.i(LOG_TAG, "onWeatherItemClick: $position, selected=$isSelected")
        if (isSelected) {
            selectWeatherItem(it)
            saveSelection()
        } else {
            clearSelection()
            WeatherManager.userWeather.clear()
            ReportWeatherWorker.cancel(requireContext())
        }
    }

    private fun clearSelection() {
        resetDescription()
        weatherItems.forEach { it.setSelected(false) }
        recyclerView?.adapter?.notifyDataSetChanged()
        selectionChanged = false
        selectedIndex = -1
        // Disabling Send keeps the check in sendReport from being reached with no selection.
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = Localizer.get("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    private fun selectWeatherItem(it: WeatherItem) {
        descriptionView?.text = it.description
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val position = weatherItems.indexOf(it)
        selectionChanged = position != selectedIndex
        selectedIndex = position
        Logger.i(LOG_TAG, "selectWeatherItem: $position")
        weatherItems.forEach { item ->
            val isSelected = item === it
            item.setSelected(isSelected)
            if (isSelected) {
                sendButton.isEnabled = true
            }
        }
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun sendReport() {
        Analytics2.logEvent("ugc_weather_send", null)
        // Throws IllegalStateException when nothing is selected.
        check(selectedIndex >= 0) { "Selection must me positive or 0" }
        Logger.i(LOG_TAG, "onSend: ${selectedIndex}")
        val activity = requireActivity()
        val data = WeatherWorkData()
        data.weather = (weatherItems[selectedIndex].id)
        data.keepWeatherMs = (keepWeatherMs)
        UserWeatherOptions.reportCount++
        data.utcObserved = (TimeFormat.currentTimeMs())
        if (locationManager.isGeoLocationEnabled()) {
            val geoLocationInfo = locationManager.geoLocationInfo
            data.lat = geoLocationInfo.latitude
            data.lon = geoLocationInfo.longitude
            data.altitude = geoLocationInfo.altitude
            data.accuracy = geoLocationInfo.accuracy
            // A geo fix sends coordinates and no location id.
            data.locationId = null
        } else {
            val locationId = locationManager.resolveHomeId()
            val info = LocationInfoCollection.get(locationId)
            data.lat = info.earthPosition.latitude
            data.lon = info.earthPosition.longitude
            data.altitude = info.serverInfo.elevation.toDouble()
            // The home location has no measured fix, so accuracy is NaN and the home id is sent
            // instead.
            data.accuracy = Float.NaN
            data.locationId = locationId
        }

        val gmt = TimeFormat.format(data.utcObserved)
        Logger.i("ReportWeatherDialogFragment",
            "\ngmt=$gmt" +
            "\nlat=${LocationManager.formatEarthCoordinateOrNull(data.lat)}"
            + "\nlon=${LocationManager.formatEarthCoordinateOrNull(data.lon)}"
            + "\naltitude=${LocationManager.formatEarthCoordinateOrNull(data.altitude)}"
            + "\naccuracy=${data.accuracy}"
            + "\nlocationId=${data.locationId}")

        ReportWeatherWorker.start(activity, data)
        sent = true
    }

    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setSingleChoiceItems(intervalLabels, intervalIndex) { dialog, which ->
            intervalIndex = which
            // Stored so that setupViews picks the same interval the next time the dialog opens.
            UserWeatherOptions.keepWeatherMs = intervalsMs[which]
            updateKeepWeatherSection()
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun updateKeepWeatherSection() {
        // The click listener is set again on every refresh, replacing the earlier one.
        rootView.findViewById<View>(R.id.keep_weather_section)!!.setOnClickListener {
            showIntervalDialog()
        }

        val label = rootView.findViewById<TextView>(R.id.keep_weather_label)
        label!!.text = Localizer.get("Keep the weather for")
        rootView.findViewById<TextView>(R.id.keep_weather_interval)!!.text = intervalLabels[intervalIndex]
    }

    private fun setupViews() {
        val activity = requireActivity()
        orientation = activity.resources.configuration.orientation

        // Clearing rootView first means that a rebuild after rotation never stacks two layouts.
        rootView.removeAllViews()
        val inflater = LayoutInflater.from(activity)

        val view = inflater.inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(view)

        sendButton.isEnabled = false
        sendButton.setText(Localizer.get("Send"))
        sendButton.setOnClickListener {
            sendReport()
            dialog?.let {
                it.dismiss()
            }
        }
        rootView.findViewById<TextView>(R.id.title)!!.setText(Localizer.get("Help YoWindow."))

        resetDescription()

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses four columns, and landscape puts all seven items in one row.
            recyclerView.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        } else {
            recyclerView.layoutManager = StaggeredGridLayoutManager(weatherItems.size, StaggeredGridLayoutManager.VERTICAL)
        }
        recyclerView.adapter = WeatherItemAdapter(weatherItems).apply {
            setOnItemClick { onWeatherItemClick(it) }
        }
        // Re-applies a restored or current selection to the newly built views, so the selection
        // survives a rotation.
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }

        val index = intervalsMs.indexOf(UserWeatherOptions.keepWeatherMs)
        // A stored value that is not one of the three intervals falls back to index 0, which is 15
        // minutes.
        intervalIndex = if (index == -1) 0 else index
        updateKeepWeatherSection()
    }

    /**
     * Writes the selected id and the chosen interval, as expiration age, into the shared user
     * weather and applies them.
     */
    private fun saveSelection() {
        if (selectedIndex == -1) return
        val weather = WeatherManager.userWeather
        val weatherItem = weatherItems[selectedIndex]
        keepWeatherMs?.let {
            weather.expirationAgeMs = it
        }
        weather.selectWeatherId(weatherItem.id)
        weather.apply()
    }

    fun isWithinRange(timeMs: Long, locationInfo: LocationInfo): Boolean {
        // Sets the calculator's time first, so the sun elevation is computed for timeMs.
        distanceCalculator.setTimeGmt(timeMs)
        // True while the sun is below the horizon there.
        return distanceCalculator.getSunMoonState(locationInfo.earthPosition).sunElevation < 0.0
    }

    fun isHomeLocationInRange(): Boolean {
        return isWithinRange(TimeFormat.currentTimeMs(), homeLocation)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.i(LOG_TAG, "onConfigurationChanged")
        // Views are rebuilt only on a change of orientation, and other configuration changes keep
        // the current views.
        if (orientation != newConfig.orientation) {
            setupViews()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Logger.i(LOG_TAG, "onDestroy:")
        val h = Handler(Looper.getMainLooper())
        h.post {
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        Logger.i(LOG_TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
        Logger.i(LOG_TAG, "onDismiss")
    }

    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        Analytics2.logEvent("ugc_weather_dialog_open", null)
        weatherItems.forEach {
            // Each item gets its in-range flag from the sun state at the home location at the
            // current time.
            it.setInRange(isHomeLocationInRange())
        }
        val weather = WeatherManager.userWeather
        // The earlier choice is restored only if it has not expired and its id matches one of the
        // items.
        if (!weather.isExpired) {
            val weatherId = weather.weatherId
            if (weatherId != null) {
                weatherItems.firstOrNull { it.id == weatherId }?.let {
                    selectedIndex = weatherItems.indexOf(it)
                }
            }
        }

        userWeather.setContent(weather)

        val activity = requireActivity()
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
        // rootView has to exist before setupViews, which fills it.
        rootView = FrameLayout(activity)
        setupViews()

        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog: Dialog = builder.create()
        val win = dialog.window
        // Clearing the dim flag leaves the screen behind the dialog undimmed.
        win?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    companion object {
        private const val LOG_TAG: String = "ReportWeatherDialogFragment"
    }

}
