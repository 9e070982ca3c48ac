/*
 * Runs an in-app help flow as a chain of modal dialogs. show() starts a LocationSettings context,
 * builds a small tree of HelpPage nodes and opens the root list. openPage turns each node into an
 * AlertDialog whose body is picked by the node's code: a provider explanation, a location hint, or
 * a clickable list of child pages. The fields dialog, currentPage and weatherSettingsContext are
 * shared by every dialog. The action buttons either open settings screens, whose results finish
 * the settings context, or close the whole flow through closeEvent.
 */
package help

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common.Log2
import app.debug.MainFragment
import app.debug.MenuIcons
import app.diagnostics.Analytics2
import app.menu.ActivityResultController.ActivityResult
import app.state.Devices
import forecast.ForecastSettingsIntents
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import text.StringUtils
import weather.settings.LocationSettings
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * Only one help dialog is kept open at a time, and show() must run before anything else because it
 * sets the lateinit fields.
 */
class HelpController(private val fragment: MainFragment) {
    /**
     * Dispatched with null when the flow ends, either because the user dismissed a dialog or
     * because an action called dismissAndClose.
     */
    val closeEvent = Signal<Any?>()
    /**
     * Head of the page tree that buildRootPage rebuilds on every show(); its children get their
     * parent links through addPage.
     */
    private lateinit var rootPage: HelpPage
    /**
     * The dialog on screen, or null after dismissDialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * Page of the last dialog opened, read by goBack and onPageDismissed; goBack sets it to null
     * when Back is pressed on a page without a parent.
     */
    private var currentPage: HelpPage? = null
    /**
     * Created and started in show() and finished by the result listeners of both provider change
     * screens.
     */
    private lateinit var weatherSettingsContext: LocationSettings

    /**
     * Chained after onPageDismissed in openPage, so a dismissal by the user also fires closeEvent.
     */
    private val dismissListener = DialogInterface.OnDismissListener { dialog: DialogInterface? -> this.onDialogDismissed(dialog) }

    /**
     * The click handlers are built once per controller and reused on each rebuild of the matching
     * page.
     */
    private val currentClickListener = View.OnClickListener { view: View? -> this.onCurrentChangeClick(view) }

    private val forecastClickListener = View.OnClickListener { view: View? -> this.onForecastChangeClick(view) }

    private val locationClickListener = View.OnClickListener { view: View? -> this.onWrongLocationSearchClick(view) }

    /**
     * Read on every access, so it follows whatever location the fragment's model holds at that
     * moment.
     */
    private val location: Location
        get() = fragment.win.model.location

    /**
     * Title of the model's main location info, placed before the provider name on both provider
     * pages.
     */
    private val locationTitle: String?
        get() {
            val location = fragment.win.model.location
            val info = location.requireMainInfo()
            return info.formatTitle()
        }

    /**
     * Closes the help dialog without firing closeEvent, then opens the forecast settings screen.
     */
    private fun onForecastChangeClick(view: View?) {
        Analytics2.Companion.logEvent("help_forecast_change", null)
        dismissDialog()
        val intent = ForecastSettingsIntents.create(null)
        val controller = fragment.activityResultController
        // A persistent listener hears one result and is then removed (resultEvent is also cleared
        // after each result), so every click adds its own; it finishes the weatherSettingsContext.
        controller.resultEvent.addPersistentListener(object : EventListener<ActivityResult?> {
            public override fun onEvent(e: ActivityResult?) {
                fragment.onAfterNativePopupClosed()
                weatherSettingsContext.finish()
            }
        })
        controller.startFromFragmentDefault(fragment, intent)
    }

    /**
     * The argument is ignored; listeners learn only that the flow closed.
     */
    private fun onDialogDismissed(dialog: DialogInterface?) {
        closeEvent.dispatch(null)
    }

    /**
     * Here the flow is fully closed before location search opens, unlike the provider change
     * buttons.
     */
    private fun onWrongLocationSearchClick(view: View?) {
        Analytics2.Companion.logEvent("help_wrong_location_search_home", null)
        dismissAndClose()
        fragment.openLocationSearch(true)
    }

    /**
     * The previous dialog is always dismissed first, so opening a child or going back swaps
     * dialogs instead of stacking them.
     */
    private fun openPage(page: HelpPage) {
        Log2.info(TAG, "openPage: " + page)
        dismissDialog()
        // This category shows no dialog: it opens a web page and ends the flow at once.
        if (page.code == CATEGORY_WIDGET) {
            Analytics2.Companion.logEvent("help_widget_update_problem", null)
            Devices.openUrl("https://help.example/widget-not-updating")
            dismissAndClose()
            return
        }

        val builder = AlertDialog.Builder(fragment.requireActivity())
        // A null or empty title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(page.title)) {
            builder.setTitle(page.title)
        }

        // The code is tested before the type, so the three message categories win, and a list is
        // built only for other codes whose type is PAGE_LIST, such as the root. A page that
        // matches neither gets a dialog with only its title.
        if (page.code == CATEGORY_CURRENT) {
            Analytics2.Companion.logEvent("help_current", null)
            buildCurrentPage(builder)
        } else if (page.code == CATEGORY_FORECAST) {
            Analytics2.Companion.logEvent("help_forecast", null)
            buildForecastPage(builder)
        } else if (page.code == CATEGORY_LOCATION) {
            Analytics2.Companion.logEvent("help_wrong_location", null)
            buildLocationPage(builder)
        } else if (page.type == PAGE_LIST) {
            buildListPage(builder, page)
        }

        // Back on key-up only moves currentPage or opens the parent. Returning false leaves the
        // key to the dialog's own handling.
        builder.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent ->
            this.onDialogKey(
                dialog,
                keyCode,
                event
            )
        }
        val dialog = builder.create()
        // ORs one extra flag bit into the decor view's current system UI visibility when
        // full-screen activities are forced.
        if (YoModel.toForceFullScreenActivities) {
            val window = checkNotNull(dialog.getWindow())
            val decorView = window.getDecorView()
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() or 0x00000800)
        }
        // onPageDismissed runs before the shared listener. Neither runs when dismissDialog closes
        // the dialog, because that method clears the listener first.
        dialog.setOnDismissListener { dialog: DialogInterface? ->
            this.onPageDismissed(page, dialog)
            dismissListener.onDismiss(dialog)
        }
        // Set before show() so the key and dismiss handlers of this dialog see the right page.
        currentPage = page
        dialog.show()
        this.dialog = dialog
    }

    private fun onDialogKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            goBack()
        }
        return false
    }

    /**
     * The dismissal is ignored when another page is already current. Otherwise, including when
     * goBack cleared currentPage on the root, the orientation lock is released.
     */
    private fun onPageDismissed(page: HelpPage, dialog: DialogInterface?) {
        Log2.info(TAG, "onDismiss: " + page)
        if (currentPage != page && currentPage != null) return
        unlockOrientation()
    }

    /**
     * Hands orientation choice back to the system after lockOrientation.
     */
    private fun unlockOrientation() {
        Log2.info(TAG, "unlockOrientationIfPossible:")
        fragment.requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    /**
     * Fills the shared provider layout with a generic mismatch explanation and the selected
     * "current" provider, hides the separate provider view, and wires Change to the current
     * weather settings.
     */
    private fun buildCurrentPage(builder: AlertDialog.Builder) {
        val inflater = LayoutInflater.from(fragment.requireActivity())
        val view = inflater.inflate(R.layout.help_page_weather_provider, null)
        val text = view.requireViewById<TextView>(R.id.text)
        var explanation = "\n            " + Localizer.localize("Usually, the weather doesn't match when:") + "\n" +
                "            • " + Localizer.localize("The closest weather station is far away.") + "\n" +
                "            • " + Localizer.localize("The weather often changes during the day.") + "\n" +
                "            "
        explanation = StringUtils.trimIndent(explanation)
        // Stays false when the location has no station info.
        var pws = false
        val location = location
        val station = location.requireMainInfo().stationInfo
        if (station != null) pws = station.isPws
        // A private station replaces the whole generic text with a reliability warning.
        if (pws) {
            explanation = Localizer.localize("The weather is reported from a Private Weather Station.") + " " +
                    Localizer.localize("This station may not be reliable.") + "\n\n" +
                    Localizer.localize("We strongly advise you to change the weather source.")
        }
        text.setText(explanation)
        var providerTitle =
            WeatherManager.getProviderName(location.locationManager.findSelectedProviderId(location.mainId, "current"))
        // For a private station, a station named "X" shows "X", and a station with a null name
        // falls back to the provider name.
        if (pws) providerTitle = checkNotNull(station).name ?: providerTitle
        val locationTextView = view.requireViewById<TextView>(R.id.location)
        // The location title and the provider name go into the HTML unescaped; only the provider
        // is wrapped in bold.
        locationTextView.setText(
            Html.fromHtml(
                (this.locationTitle + ". "
                        + Localizer.localize("Current weather") + ": <b>" + providerTitle + "</b>")
            )
        )
        val providerTextView = view.requireViewById<TextView>(R.id.provider)
        providerTextView.setVisibility(View.GONE)
        val button = view.requireViewById<Button>(R.id.button)
        button.setText(Localizer.localize("Change"))
        button.setOnClickListener(currentClickListener)
        builder.setView(view)
    }

    /**
     * Same layout and steps as buildCurrentPage, but for the "forecast" provider, with no station
     * special case, and Change opens forecast settings.
     */
    private fun buildForecastPage(builder: AlertDialog.Builder) {
        val inflater = LayoutInflater.from(fragment.requireActivity())
        val view = inflater.inflate(R.layout.help_page_weather_provider, null)
        val text = view.requireViewById<TextView>(R.id.text)
        var explanation = "\n            " + Localizer.localize("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.") + "\n" +
                "            \n" +
                "            " + Localizer.localize("If the weather forecast is constantly wrong, try to change the weather service.") + "\n" +
                "            "
        explanation = StringUtils.trimIndent(explanation)
        text.setText(explanation)
        val location = location
        val providerTitle =
            WeatherManager.getProviderName(location.locationManager.findSelectedProviderId(location.mainId, "forecast"))
        val locationTextView = view.requireViewById<TextView>(R.id.location)
        locationTextView.setText(
            Html.fromHtml(
                (this.locationTitle + ". "
                        + Localizer.localize("Weather forecast") + ": <b>" + providerTitle + "</b>")
            )
        )
        val providerTextView = view.requireViewById<TextView>(R.id.provider)
        providerTextView.setVisibility(View.GONE)
        val button = view.requireViewById<Button>(R.id.button)
        button.setText(Localizer.localize("Change"))
        button.setOnClickListener(forecastClickListener)
        builder.setView(view)
    }

    /**
     * Shows the page's children in a ListView; each tap opens that child through openPage.
     */
    private fun buildListPage(builder: AlertDialog.Builder, page: HelpPage) {
        val count = page.items.size
        val titles = ArrayList<String?>()
        for (i in 0..<count) {
            val item = page.items.get(i)
            titles.add(item.title)
        }

        val inflater = LayoutInflater.from(fragment.requireActivity())
        val view = inflater.inflate(R.layout.help_page_list, null)
        val adapter: BaseAdapter = object : BaseAdapter() {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled rows are reused as they are and only their text and icon are reset,
                // which keeps scrolling cheap.
                val view: View = convertView
                    ?: LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.help_page_list_item, parent, false)

                val issue = getItem(position)

                val titleView = view.requireViewById<TextView>(R.id.title)
                titleView.setText(issue.subtitle)

                val iconView = view.requireViewById<ImageView>(R.id.icon)
                // A zero resource hides the icon but keeps its space, so titles stay aligned, for
                // example in the widget row that has no icon.
                iconView.setVisibility(if (issue.iconResource == 0) View.INVISIBLE else View.VISIBLE)
                if (issue.iconResource > 0) {
                    iconView.setImageResource(issue.iconResource)
                }

                return view
            }

            public override fun getItem(position: Int): HelpPage {
                return page.items.get(position)
            }

            // Row ids are just positions, because the item list does not change while the dialog
            // is open.
            public override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            public override fun getCount(): Int {
                return page.items.size
            }
        }

        val list = view.requireViewById<ListView>(R.id.list)
        list.setAdapter(adapter)
        list.setOnItemClickListener { adapterView: AdapterView<*>, view: View?, position: Int, id: Long ->
            this.onPageItemClick(
                page,
                adapterView,
                view,
                position,
                id
            )
        }
        // Single choice mode lets the tapped row show as selected.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
        builder.setView(view)
        // Only the root list shows the "Report issue" section, and only when email is available.
        if (page.code == CATEGORY_ROOT) {
            val section = view.requireViewById<View>(R.id.action_section)
            section.setVisibility(if (YoModel.isEmailAvailable) View.VISIBLE else View.GONE)
            section.setOnClickListener { clicked: View? -> this.onReportIssueClick(clicked) }

            val icon = view.requireViewById<ImageView>(R.id.icon)
            icon.setImageResource(MenuIcons.getIconResId("send"))

            val title = view.requireViewById<TextView>(R.id.title)
            title.setText(Localizer.localize("Report issue"))
        }
    }

    /**
     * The position indexes page.items directly, matching the adapter's getItem.
     */
    private fun onPageItemClick(page: HelpPage, adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        val item = page.items.get(position)
        openPage(item)
    }

    /**
     * Ends the flow before handing off to the window's issue reporter.
     */
    private fun onReportIssueClick(view: View?) {
        Analytics2.Companion.logEvent("report_issue", null)
        dismissAndClose()
        fragment.win.issueReporter.report()
    }

    /**
     * Rebuilt on each show, so localized titles and optional entries reflect the current state.
     * The current and forecast entries are always added, while location and widget depend on
     * runtime checks.
     */
    private fun buildRootPage() {
        rootPage = HelpPage()
        rootPage.code = CATEGORY_ROOT
        rootPage.type = PAGE_LIST
        rootPage.title = Localizer.localize("What happened?")

        var page: HelpPage? = HelpPage()
        page!!.code = CATEGORY_CURRENT
        page.type = PAGE_MESSAGE
        var title = Localizer.localize("Weather on screen doesn't match weather outside")
        page.title = title
        // List rows show subtitle and dialogs show title; each child sets both to the same text.
        page.subtitle = title
        page.iconResource = R.drawable.ic_cloud_queue_grey_24dp
        rootPage.addPage(page)

        page = HelpPage()
        page.code = CATEGORY_FORECAST
        page.type = PAGE_MESSAGE
        title = Localizer.localize("Forecast doesn't come true")
        page.title = title
        page.subtitle = title
        page.iconResource = R.drawable.ic_cloud_queue_grey_24dp
        rootPage.addPage(page)

        // The wrong-location entry appears only when geolocation is enabled.
        if (YoModel.locationManager.isGeoLocationEnabled()) {
            page = HelpPage()
            page.code = CATEGORY_LOCATION
            page.type = PAGE_MESSAGE
            title = Localizer.localize("Location is wrong")
            page.title = title
            page.subtitle = title
            page.iconResource = R.drawable.ic_my_location_grey_24dp
            rootPage.addPage(page)
        }

        // The widget entry exists only for Russian and uses a fixed title that is not passed
        // through Localizer.
        if (Localizer.isRussian) {
            page = HelpPage()
            page.code = CATEGORY_WIDGET
            page.type = PAGE_MESSAGE
            title = "Виджет не обновляется"
            page.title = title
            page.subtitle = title
            rootPage.addPage(page)
        }
    }

    /**
     * Uses the text-with-action layout. Its button runs onWrongLocationSearchClick, which closes
     * the flow and opens location search.
     */
    private fun buildLocationPage(builder: AlertDialog.Builder) {
        val inflater = LayoutInflater.from(fragment.requireActivity())
        val view = inflater.inflate(R.layout.help_page_text_with_action, null)
        var explanation = "\n            " + Localizer.localize("Unfortunately, automatic location search may be incorrect.") + "\n" +
                "            \n" +
                "            " + Localizer.localize("Try to find your place manually.") + "\n" +
                "            "

        explanation = StringUtils.trimIndent(explanation)

        val textView = view.requireViewById<TextView>(R.id.text)
        textView.setText(explanation)

        val actionView = view.requireViewById<Button>(R.id.button)
        actionView.setText(Localizer.localize("Find your location"))
        actionView.setOnClickListener(locationClickListener)

        builder.setView(view)
    }

    /**
     * Closes without triggering the dismiss chain, so closeEvent is dispatched here by hand.
     */
    private fun dismissAndClose() {
        dismissDialog()
        closeEvent.dispatch(null)
    }

    private fun dismissDialog() {
        val dialog = dialog
        if (dialog != null) {
            // Clearing the listener stops a programmatic dismiss from firing onPageDismissed and
            // closeEvent, which matters when openPage swaps one dialog for the next.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            this.dialog = null
        }
    }

    /**
     * On the root, currentPage becomes null and no dialog opens. On a child, the parent list is
     * rebuilt and shown.
     */
    private fun goBack() {
        val page = currentPage ?: return
        val parentPage = page.parent
        if (parentPage == null) {
            currentPage = null
            return
        }
        openPage(parentPage)
    }

    fun release() {
    }

    /**
     * Only phones are locked to portrait, set by the user's sensor; other devices keep their
     * orientation.
     */
    private fun lockOrientation() {
        if (!Devices.isPhone()) return
        Log2.info(TAG, "lockOrientation:")
        val activity: Activity = fragment.requireActivity()
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
    }

    /**
     * Opens the current weather settings after closing the help dialog; the extra set to false is
     * passed to that activity.
     */
    private fun onCurrentChangeClick(view: View?) {
        Analytics2.Companion.logEvent("help_current_change", null)
        dismissDialog()
        val intent = Intent(fragment.getContext(), CurrentWeatherSettingsActivity::class.java)
        intent.putExtra("allow_station_settings", false)
        val controller = fragment.activityResultController
        // Same pattern as the forecast change: each click adds a one-result listener that
        // finishes the settings context when the result arrives.
        controller.resultEvent.addPersistentListener(object : EventListener<ActivityResult?> {
            public override fun onEvent(e: ActivityResult?) {
                fragment.onAfterNativePopupClosed()
                weatherSettingsContext.finish()
            }
        })
        controller.startFromFragmentDefault(fragment, intent)
    }

    /**
     * Call order matters: the settings context must exist before any change button can finish it,
     * and the root must be built before openPage.
     */
    fun show() {
        Analytics2.Companion.logEvent("help_open", null)
        weatherSettingsContext = LocationSettings()
        weatherSettingsContext.start()
        buildRootPage()
        lockOrientation()
        openPage(rootPage)
    }

    /**
     * Node of the help tree: code selects the content category, type selects list or message
     * handling, and items and parent link children and parent for list display and Back.
     */
    internal class HelpPage {
        var code: Int = 0
        var type = 0
        var title: String? = null
        var iconResource: Int = 0
        var parent: HelpPage? = null
        var subtitle: String? = null
        val items: MutableList<HelpPage> = ArrayList<HelpPage>()

        /**
         * Also sets the child's parent, which goBack follows.
         */
        fun addPage(page: HelpPage) {
            items.add(page)
            page.parent = this
        }

        /**
         * Adds type and title to the default identity text for the log lines in openPage and
         * onPageDismissed.
         */
        override fun toString(): String {
            return super.toString() + String.format(": type=%d, title=%s", type, title)
        }
    }

    /**
     * Category codes are compared with HelpPage.code and page kinds with HelpPage.type, so equal
     * numbers in the two groups never clash.
     */
    companion object {
        private const val CATEGORY_ROOT = 100
        private const val CATEGORY_CURRENT = 2
        private const val CATEGORY_FORECAST = 3
        private const val CATEGORY_LOCATION = 4
        private const val CATEGORY_WIDGET = 5
        private const val PAGE_LIST = 1
        private const val PAGE_MESSAGE = 2
        private const val TAG = "HelpController"
    }
}
