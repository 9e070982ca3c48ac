/*
 * Builds and shows the main screen's overflow popup menu and routes its clicks. open() first
 * pushes the current landscape, weather, wallpaper, location and orientation state into a
 * fragment-scoped MenuViewModel. It then inflates the layout, sizes the list to its widest row and
 * shows a PopupWindow at a top corner. The popup field records whether the menu is open. Header
 * views go through onClick, and list rows go through itemClickListener, which maps item ids to
 * actions and then dismisses the menu. A configuration listener added in init closes the menu on
 * an orientation change and is removed by unregisterConfigListener.
 */
package app.debug

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.core.AnalyticsCategory
import app.common.App
import app.common.Log2
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import app.menu.MenuItem2
import app.menu.MenuViewModel
import app.state.Devices
import navigation.ActivityHelper
import app.sound.TimeFormat
import app.ui.PopupUtils
import ads.RewardedAdsController
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.GlThreadController
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

@SuppressLint("RtlHardcoded")
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    /**
     * Non-null while the menu is open; open() uses it to refuse a second popup.
     */
    private var popup: PopupWindow? = null
    /**
     * Starts at 0, so the first configuration event with a real orientation counts as a change and
     * closes any open menu.
     */
    private var orientation = 0
    private val chatController = DebugDialogController(this)
    private val surpriseController = SurpriseMenuController(this)
    /**
     * Captured in open() and cleared in unregisterConfigListener; while it is null, the video
     * capture item posts nothing.
     */
    private var eventHandler: GlThreadController? = null

    private val configListener = object : EventListener<ConfigurationChangeEvent> {
        override fun onEvent(value: ConfigurationChangeEvent?) {
            val event = value as ConfigurationChangeEvent
            val configuration: Configuration = event.configuration
            // Only a change in orientation closes the menu; other configuration changes leave it
            // open.
            if (orientation != configuration.orientation) {
                orientation = configuration.orientation
                if (popup != null) {
                    dismissMenu()
                }
            }
        }
    }

    /**
     * Scoped to the fragment by ViewModelProvider, so the same instance is returned for that
     * fragment's owner.
     */
    val viewModel: MenuViewModel
    
    init {
        val activity = fragment.requireActivity()
        // The listener is added only when the host is MainActivity, and removal below checks the
        // same type.
        if (activity is MainActivity) {
            activity.configurationEvents.add(configListener)
        }

        viewModel = ViewModelProvider(fragment).get(MenuViewModel::class.java)
    }

    val activity: Activity
        get() =
            fragment.requireActivity()

    @JvmName("requireActivity")
    fun getActivity(): Activity = activity

    private val chatUrl: String?
        /**
         * @return URL of the chat by resolved location id
         */
        get() {
            // Resolves the main location to a city ID with its prefix stripped, then matches it
            // against three fixed IDs; any other ID, or none, gives null.
            val mainResolvedId = fragment.win.model.location.mainResolvedId
            val id = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(mainResolvedId))
            if ("498817" == id) {
                return "https://t.me/joinchat/example-chat-1"
            }
            if ("524901" == id) {
                return "https://t.me/joinchat/example-chat-2"
            }

            if ("703448" == id) {
                return "https://t.me/joinchat/example-chat-3"
            }

            return null
        }

    /**
     * Also reached from the popup's dismiss listener, so system UI is updated both for menu
     * actions and for outside touches; it does nothing to the popup if none is open.
     */
    private fun dismissMenu() {
        popup?.dismiss()
        popup = null
        fragment.updateSystemUi()
    }

    /**
     * Removes the configuration listener from the activity.
     */
    fun unregisterConfigListener() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.configurationEvents.remove(configListener)
        }
        // Dropping the GL controller here means later video-capture clicks post nothing until
        // open() runs again.
        eventHandler = null
    }

    fun openAlarmClock() {
        openAlarmSettings()
    }

    fun openAlarmSettings() {
        Log2.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.launch(activity)
    }

    /**
     * Handles the fixed header views; each closes the menu before acting so the popup is gone when
     * the next screen or dialog appears.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.alarm -> {
                dismissMenu()
                openAlarmSettings()
            }

            R.id.refresh -> {
                dismissMenu()
                updateWeather()
            }

            R.id.surprise -> {
                dismissMenu()
                surpriseController.show()
            }
        }
    }

    private fun share() {
        val params = HashMap<String, String>()
        params["name"] = "menu_share"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
        fragment.shareLandscape()
    }

    private fun updateWeather() {
        Log2.info("OverflowMenuController.onUpdateWeather()")

        val params = HashMap<String, String>()
        params["name"] = "menu_update_weather"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
        fragment.win.model.reloadWeather()
    }

    private fun openChat() {
        val chatUrl: String? = chatUrl
        if (chatUrl == null) {
            CrashReporter.report(IllegalStateException("chat url is null"))
            return
        }
        Devices.openUrl(chatUrl)
    }

    private fun pushConfiguration() {
        val win = fragment.win

        val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(YoModel.landscapeManager.resolveSelectedLandscapeId())
        // Fiesta is enabled only when the selected landscape is known and its manifest type is not
        // "picture"; an unknown landscape disables it.
        viewModel.isFiestaEnabled = info != null && info.manifest.type != "picture"
        viewModel.isCloudy = win.isCloudy()
        viewModel.isWallpaperEnabled = win.nativeUi.isWallpaperAvailable()
        viewModel.setLocationInfo(fragment.mainLocation)
        viewModel.setMenuMode(fragment.requireActivity().getResources().getConfiguration().orientation)
        // Rebuilt last so the items reflect every flag set above.
        viewModel.rebuildItems()
    }

    /** The account: the licence's subscription screen. */
    fun openAccount() {
        ActivityHelper.openSubscriptionScreen(fragment.requireContext(), false)
    }

    fun open() {
        Log2.info("OverflowMenuController.open()")
        // The view model is refreshed and the GL controller captured before the already-open
        // check, so both happen even when the call is refused.
        pushConfiguration()
        eventHandler = fragment.win.glThreadController

        // A second open is reported to the crash reporter and ignored instead of stacking popups.
        if (popup != null) {
            val e = IllegalStateException("Popup menu is already open")
            CrashReporter.report(e)
            return
        }
        App.getInstance().onUserAction()
        var inflater = fragment.layoutInflater
        val view: View = inflater.inflate(R.layout.overflow_menu_layout, null)

        view.requireViewById<View>(R.id.refresh).setOnClickListener(this)

        val itemAlarm = view.requireViewById<View>(R.id.alarm)
        itemAlarm.visibility = if (YoModel.isAlarmClockSupported) View.VISIBLE else View.GONE
        itemAlarm.setOnClickListener(this)
        view.requireViewById<View>(R.id.surprise).setOnClickListener(this)
        val list = view.requireViewById<ListView>(R.id.overflow_menu_list)
        // The adapter and the click listener both read viewModel.getMenuItems(), so a row's
        // position indexes the same list in both.
        val adapter = OverflowMenuAdapter(activity, viewModel.getMenuItems())
        list.adapter = adapter
        list.onItemClickListener = this.itemClickListener

        val maxWidth = measureMaxWidth(activity, adapter)
        // The list is made 5% wider than its widest row; for example, a 200 px row gives 210 px.
        val newWidth: Int = (maxWidth * 1.05f).toInt()
        val layoutParams = list.layoutParams
        layoutParams.width = newWidth

        val popup = PopupWindow(fragment.activity)
        popup.setContentView(view)
        popup.width = 500
        popup.height = 500
        popup.isFocusable = true
        popup.setBackgroundDrawable(fragment.requireActivity().getResources().getDrawable(R.drawable.overflow_rect))
        popup.isOutsideTouchable = true
        PopupUtils.setElevation(popup, 8f)
        // WRAP_CONTENT overrides the fixed 500×500 set above, which serves only as a fallback.
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.setOnDismissListener { this.onMenuDismissed() }

        val root: View = fragment.requireActivity().requireViewById(R.id.main_content)
        // A 4 dp inset from the corner in pixels; for example, a dpiScale of 2.5 gives 10.
        val paddingPx = (fragment.win.surface.renderer.uiManager.dpiScale * 4).toInt()
        popup.animationStyle = R.style.PopupAnimation
        try {
            // Anchors to the top right, mirrored to the top left for right-to-left locales.
            var gravity = Gravity.TOP or Gravity.RIGHT
            if (Localizer.isRtl) {
                gravity = Gravity.TOP or Gravity.LEFT
            }
            popup.showAtLocation(root, gravity, paddingPx, paddingPx)
        } catch (t: Exception) {
            // A failed show is only logged; the popup is still stored below, so the menu counts as
            // open.
            Log2.logSevere(t)
        }
        this.popup = popup
        RewardedAdsController.onOverflowMenuOpen()
    }

    private fun onMenuDismissed() {
        dismissMenu()
    }

    /**
     * Each id check below runs independently, and the menu closes at the end. Two paths return
     * early and leave it open: rows of kind 1 and the rate item when five_star_trick is off.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
        val item: MenuItem2 = viewModel.getMenuItems().get(position)
        // items of kind 1 do nothing on click
        if (item.kind == 1) return@OnItemClickListener
        val mid: String = item.id
        val win = fragment.win
        if (mid == "radar") {
            Analytics2.logEvent("radar_menu_action", null)
            fragment.openRadarActivity()
        }
        if (mid == "store_shots") {
            win.storeShotsController.open()
        }
        if (mid == "video_capture") {
            // Video capture is started on the GL thread through the captured controller, not on
            // the UI thread.
            eventHandler?.post { win.videoCaptureController.start() }
        }
        if (mid == "chat") {
            openChat()
        }
        if (mid == "location_search") {
            fragment.openLocationSearch()
        }
        if (mid == "weather") {
            fragment.openWeatherSettings()
        }
        if (mid == "landscape") {
            val params = HashMap<String, String>()
            params["name"] = "menu_open_landscape"
            Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)

            Analytics2.logEvent("landscape_menu_action", null)
            fragment.win.openPritaVan()
        }
        if (mid == "settings") {
            fragment.openOptionsActivity()
        }
        if (mid == "help") {
            fragment.openHelp()
        }
        if (mid == "rate") {
            val params = HashMap<String, String>()
            params["name"] = "menu_rate"
            Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
            // Records the click time before either rating path runs.
            GeneralOptions.rateClickedGmt = TimeFormat.currentGmtMillis()

            val remoteConfig = YoModel.remoteConfig
            val isEnabled: Boolean = remoteConfig.getBoolean("five_star_trick")
            if (!isEnabled) {
                fragment.requestReviewOrRate()
                return@OnItemClickListener
            } else {
                fragment.fiveStarDialogController.showRateDialog()
            }
        }
        if (mid == "update_weather") {
            updateWeather()
        }
        if (mid == "share") {
            share()
        }
        if (mid == "wallpaper") {
            val params = HashMap<String, String>()
            params["name"] = "menu_open_wallpaper"
            Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, params)
            fragment.openLiveWallpaper()
        }
        if (mid == "buy_unlimited") {
            // In sale mode the sale screen opens without logging; otherwise the click is logged
            // with the item's subtitle, or an empty label when there is none.
            if (YoModel.licenseManager.isSaleMode) {
                ActivityHelper.showSale(fragment.requireActivity(), false)
            } else {
                val params = HashMap<String, String>()
                val subtitle = item.getSubtitle()
                params["label"] = if (subtitle != null) subtitle else ""
                Analytics2.logEvent("menu_buy_unlimited_click", params)
                ActivityHelper.showPurchase(fragment.requireActivity(), 0, 22)
            }
        }
        if (mid == "notification") {
            val s = YoModel.remoteConfig.getString("overflow_notification_url")
            // With no remote URL nothing opens; if no app handles the URL, a translated error
            // toast is shown.
            if (s != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(s))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (mid == "test") {
            fragment.testController.run()
        }
        if (mid == "debug") {
            chatController.show()
        }
        dismissMenu()
    }

    /**
     * Helper used by open() to size the list to its content.
     */
    companion object {
        /**
         * Measures each row unconstrained and reuses the last view
         * as a convertView. Returns 0 for an empty adapter.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            // A throwaway parent passed to getView so rows can inflate with layout params.
            val parent = FrameLayout(context)
            val n = adapter.count
            var maxWidth = 0
            var v: View? = null
            // Each row is measured unconstrained while the previous view is passed back as
            // convertView. For example, rows of 120, 180 and 150 px give 180, and an empty adapter
            // gives 0.
            for (i in 0..<n) {
                v = adapter.getView(i, v, parent)
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val itemWidth: Int = v.measuredWidth
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth
                }
            }
            return maxWidth
        }
    }
}
