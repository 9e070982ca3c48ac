/*
 * Builds and shows the window's dialogs and routes its navigation hooks for a fragment hosted by a
 * BaseHostController. Most overrides either forward to the host MainFragment, or to its parent
 * TvRootFragment on TV, or build an AlertDialog on the spot. No fragment reference is stored:
 * `fragment` and `mainFragment` are read from `awin` on every access, so each cast runs at call
 * time and throws if the host is another fragment type. Dialog buttons write to YoModel managers,
 * GeneralOptions and Analytics2. Work that touches the landscape scene or weather is posted to the
 * window's GL thread, while radar and weather-report screens are posted to App.mainThread.
 */
package app.landscape.organizer2

import app.debug.DebugDialogController
import app.debug.MainFragment
import app.ui.testfragment.TestFragment
import app.ui.scheme.BaseLandscapeView
import android.widget.ArrayAdapter
import app.diagnostics.Analytics2
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import navigation.ActivityHelper
import com.squareup.picasso.Picasso
import app.common.App
import app.common.DebugFlags
import app.util.IntFormat
import app.state.Devices
import app.locale.Localizer
import bundle.BundleConverter
import app.display.DisplayUtils2
import rs.lib.mp.RsError
import rs.lib.mp.thread.GlThreadController
import app.globals.AppServices
import app.globals.SafStorage
import text.StringUtils
import app.menu.NamedItem
import app.WindowBase
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.PritaVanResult
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.part.Precipitation
import yo.tv.TvRootFragment

/**
 * Each hook assumes a host fragment that is attached, since the helpers below call requireActivity
 * or requireContext, which throw IllegalStateException when it is detached.
 */
class AwinDialogController(private val awin: BaseHostController): WindowBase(awin) {
    /**
     * A getter rather than a stored value, so it always reflects the fragment `awin` currently
     * holds.
     */
    private val fragment: Fragment
        get() = awin.fragment
    /**
     * An unchecked cast that throws ClassCastException whenever the host is not a MainFragment,
     * for example a TV host.
     */
    private val mainFragment: MainFragment
        get() = fragment as MainFragment

    /**
     * Pairs with hideWindow. While the window is shown, rotation follows the user's setting; when
     * it is hidden, the activity is locked to portrait.
     */
    override fun refreshWindow() {
        getHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun hideWindow() {
        getHostActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun setTitleAccount() {
        mainFragment.setTitleAccount()
    }

    override fun showSettings() {
        mainFragment.showSettings()
    }

    override fun showShare() {
        awin.showShare()
    }

    override fun showAbout() {
        mainFragment.showAbout()
    }

    override fun showRate() {
        mainFragment.showRate()
    }

    override fun showStore() {
        mainFragment.getStoreController().show()
    }

    /**
     * Builds a mailto chooser and reports only whether an email activity could be launched, not
     * whether mail was sent. It returns true once the chooser starts; if startActivity throws
     * ActivityNotFoundException, it shows a toast and returns false.
     */
    override fun canOpenLandscape(email: String, subject: String, text: String): Boolean {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "message/rfc822"
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)
        try {
            fragment.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            return true
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(getHostActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    override fun hideKeyboard() {
        // The cast throws when the host fragment is not held by a TvRootFragment.
        val fragment = fragment.requireParentFragment() as TvRootFragment
        fragment.getKeyboardController().hide()
    }

    /**
     * The unchecked cast throws when the host is not a MainFragment.
     */
    override fun showNotice(title: String, message: String) {
        val fragment = fragment as MainFragment
        fragment.getNoticeController().showNotice(title, message)
    }

    /**
     * Hosts that are neither MainFragment nor TvRootFragment are left unchanged.
     */
    override fun closeWindow() {
        // `fragment` has a custom getter, so Kotlin cannot smart-cast it after `is`. Each branch
        // therefore casts again explicitly.
        if (fragment is MainFragment) {
            val fragment = fragment as MainFragment
            fragment.getWindowController().close()
        } else if (fragment is TvRootFragment) {
            val fragment = fragment as TvRootFragment
            fragment.closeWindow()
        }
    }


    /**
     * Returns true only if the intent check passes and wallpaper setting is allowed and supported.
     * First a change-live-wallpaper intent naming the wallpaper component is tried, then the
     * generic chooser. On API 30 and later the intent result is overridden to true. Example: on
     * API 30 with wallpapers allowed and supported, the result is true even if neither intent
     * resolves. If an exception is thrown, or isWallpaperSupported is false, the result stays
     * false.
     */
    override fun isWallpaperAvailable(): Boolean {
        // One store value disables live wallpaper before any system check runs.
        if (YoModel.store === Store.AMAZON) return false
        var ready = false
        // Uses the nullable `fragment.activity`, whereas the intent checks below use
        // requireActivity.
        val wm: WallpaperManager = WallpaperManager.getInstance(fragment.activity)
        val componentName = ComponentName(getHostActivity().packageName, "yo.wallpaper.Wallpaper")
        var intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName)
        var result = DisplayUtils2.canHandleIntent(fragment.requireActivity(), intent)
        if (!result) {
            intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
            result = DisplayUtils2.canHandleIntent(fragment.requireActivity(), intent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = true
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!wm.isSetWallpaperAllowed) result = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An early return here yields false, because `ready` has not yet been assigned.
                if (!wm.isWallpaperSupported) return ready
            }
            ready = result
        } catch (t: Exception) {
            // Errors are treated as "not ready"
        }
        return ready
    }

    /**
     * In debug or test mode this opens the debug menu and reports busy, which has a side effect.
     * Otherwise it returns false and does nothing.
     */
    override fun isBusy(): Boolean {
        if (DebugFlags.debugMode || DebugFlags.testMode) {
            val fragment = fragment as MainFragment
            fragment.showDebugMenu()
            return true
        }
        return false
    }

    /**
     * The cast runs before the flag check, so a host that is not a MainFragment throws here in
     * every mode.
     */
    override fun onLandscapeButtonTapped() {
        val fragment = fragment as MainFragment
        if (DebugFlags.debugMode || DebugFlags.testMode) {
            fragment.showDebugMenu()
        } else super.onLandscapeButtonTapped()
    }

    /**
     * Asks before making a location the home location. The dialog title holds the question with
     * the location title, and the message explains what home means.
     */
    override fun setTitle(locationId: String) {
        val info = LocationInfoCollection.get(locationId)
        val a = AlertDialog.Builder(fragment.requireContext())
        val message = Localizer.format("Are you sure to set {0} as home?", info.formatTitle())
        a.setMessage(Localizer.get("\"Home\" is opened on app launch"))
        a.setTitle(message)

        a.setNegativeButton(Localizer.get("No")) { _, _ -> /* do nothing */ }

        // Pins home to the given id and switches geolocation off, so the fixed home is used.
        // apply() is called last, after both changes are set.
        a.setPositiveButton(Localizer.get("Yes")) { _, _ ->
            val manager: LocationManager = YoModel.locationManager
            manager.fixedHomeId = locationId
            manager.setGeoLocationOn(false)
            manager.apply()
        }
        val dialog = a.create()

        // AlertDialog buttons are only available once the dialog is shown, so the Yes button is
        // made focusable here. This gives keyboard or D-pad users a focused default.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isFocusable = true
            positiveButton.isFocusableInTouchMode = true

            // now that it is focusable, request focus
            positiveButton.requestFocus()
        }
        dialog.show()
    }

    /**
     * Adds a TestFragment carrying the callback into the child fragment manager. addToBackStack
     * lets the back key pop it off again.
     */
    override fun setLandscapeListener(callback: (String?) -> Unit) {
        val fm = fragment.childFragmentManager
        val testFragment = TestFragment(callback)
        // 4097 is the "fragment open" transition
        fm.beginTransaction()
            .setTransition(4097)
            .add(R.id.test_fragment_container, testFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the debug dialog, passing it the host's overflow menu controller.
     */
    override fun showLandscapes() {
        val fragment = fragment as MainFragment
        val l = fragment.getOverflowMenuController()
        val c = DebugDialogController(l)
        c.show()
    }

    /**
     * Shows the hint text in a cancelable dialog with no buttons, closed by back or by tapping
     * outside.
     */
    override fun openLandscape(hint: String) {
        val title = Localizer.get("Idea")
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        builder.setTitle(title).setMessage(hint).setCancelable(true)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun saveLandscape() {
        val title = Localizer.get("You have found all the eggs!")
        // trimIndent drops the blank first and last lines, which leaves "Good job." followed by
        // one newline. The reward line added below then follows after an empty line.
        var text = """
            ${Localizer.get("Good job.")}
            
            """.trimIndent()
        val licenseManager = YoModel.licenseManager
        // The ad-free reward line appears only for free licenses where ads are available.
        if (licenseManager.isFree && YoModel.isAdsAvailable) {
            text += "\n" + Localizer.get("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7")
        }
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        val view = LayoutInflater.from(getHostContext()).inflate(R.layout.top_image_dialog_layout, null)
        (view.requireViewById<View>(R.id.title) as TextView).text = title
        (view.requireViewById<View>(R.id.description) as TextView).text = text
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        (view.requireViewById<View>(R.id.button) as Button).setOnClickListener { view1: View? ->
            dialog.dismiss()
        }
        (view.requireViewById<View>(R.id.image) as ImageView).apply {
            setImageDrawable(ResourcesCompat.getDrawable(fragment.resources, R.drawable.egg_hunt_512, null))
            setOnClickListener { dialog.dismiss() }
            // On a small-screen device in landscape the image is hidden, so the text and button
            // still fit.
            visibility = if (!getWindow().isPortrait() && Devices.isSmallScreen()) View.GONE else View.VISIBLE
        }
        // Tapping outside does not close it; the button, the image or back must be used.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Logs a "welcome" event and marks the welcome as seen before the dialog is shown, so it
     * counts as seen even if the dialog is closed at once. The optional runnable runs on dismiss,
     * whichever way the dialog is closed.
     */
    override fun showPelsaLixWelcome(runnable: Runnable?) {
        val map = HashMap<String, String>()
        map["action"] = "welcome"
        Analytics2.logEvent("pelsaLix", map)
        val fragment = fragment as MainFragment
        getAppContainer().getScene().getPelsaLix().model.setWelcomeSeen(true)
        val title = Localizer.get("Easter egg hunt")
        val text = Localizer.format("Try to find {0} eggs we have hidden in YoWindow", "15")
        val view = LayoutInflater.from(fragment.requireActivity()).inflate(R.layout.new_feature_dialog_layout, null)
        (view.requireViewById<View>(R.id.title) as TextView).text = title
        (view.requireViewById<View>(R.id.description) as TextView).text = text
        (view.requireViewById<View>(R.id.caption) as TextView).visibility = View.GONE
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val button = view.requireViewById<View>(R.id.button) as Button
        button.text = Localizer.get("Start")
        button.setOnClickListener { dialog.dismiss() }
        val image = view.requireViewById<View>(R.id.image) as ImageView
        image.setImageDrawable(ResourcesCompat.getDrawable(fragment.resources, R.drawable.egg_hunt_512, null))
        image.setOnClickListener { dialog.dismiss() }
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { runnable?.run() }
        dialog.show()
    }

    /**
     * Ignores the image bytes and answers at once, in the same call, with DONE and no data.
     */
    override fun saveImage(photoByteArray: ByteArray, callback: (WindowBase.OrganizerAction, ByteArray?) -> Unit) {
        callback(WindowBase.OrganizerAction.DONE, null)
    }

    /**
     * Nothing happens while the window is stopped, and the callback is not called. On TV only
     * locationId reaches the parent TvRootFragment, so params and callback are unused on that
     * path. Otherwise params are converted to a Bundle, and the callback is wrapped in a listener
     * together with this controller.
     */
    override fun organizeLandscapes(locationId: String?, params: Map<String, Any>?, callback: ((PritaVanResult) -> Unit)?) {
        if (getWindow().isStopped()) return
        if (Devices.isTv()) {
            val fragment = fragment.requireParentFragment() as TvRootFragment
            fragment.openPritaVan(locationId)
            return
        }
        val fragment = fragment as MainFragment
        fragment.getPritaVanController().organize(BundleConverter.toBundle(params), OrganizerResultListener(callback, this))
    }

    /**
     * Yes logs a "restart" event and posts a RestartAnimatorAction to the GL thread, where the
     * scene runs. No other button is set, so back or an outside tap simply closes the dialog.
     */
    override fun showHelp() {
        val title = Localizer.get("Easter egg hunt")
        val text = Localizer.get("Play again?")
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        builder.setTitle(title).setMessage(text).setCancelable(true)
        builder.setPositiveButton(Localizer.get("Yes")) { _, _ ->
            val m = HashMap<String, String>()
            m["action"] = "restart"
            Analytics2.logEvent("pelsaLix", m)
            getUiThread().post(RestartAnimatorAction(this))
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun showPrivacy() {
        val title = Localizer.get("Football")
        // Same trimIndent shaping as in saveLandscape: the heading line, a newline, then the
        // optional reward line after an empty line.
        var text = """
    ${Localizer.get("You won!")}
    
    """.trimIndent()
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree && YoModel.isAdsAvailable) {
            text += "\n" + Localizer.get("Your reward") + " - " + Localizer.format("No advertising for {0} days", "7")
        }
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        builder.setTitle(title)
            .setMessage(text)
            .setCancelable(true)
            .setPositiveButton("OK") { dialog: DialogInterface, id: Int ->
                dialog.dismiss()
            }
        val dialog = builder.create()
        // Only OK or back close this dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }


    /**
     * A debug picker that edits the window's debug weather in place. "default" sets a notProvided
     * error on precipitation and leaves mode and intensity as they are. Any other item clears the
     * error, sets the mode to "snow" if it was null, and stores the item id as the intensity.
     * Example: picking "heavy" with no mode set gives mode "snow" and intensity "heavy".
     */
    override fun showMenu() {
        val context = getHostContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.simple_list_layout, null)
        val list = view.requireViewById<View>(R.id.list) as ListView
        val adapter = ArrayAdapter(
            context, R.layout.simple_list_item, R.id.simple_list_item, arrayOf(
                NamedItem("default", "default"),
                NamedItem("light", "light"),
                NamedItem("regular", "regular"),
                NamedItem("heavy", "heavy"),
            ),
        )
        list.adapter = adapter
        // A click does not dismiss the dialog, so several intensities can be tried in a row.
        list.setOnItemClickListener { parent: AdapterView<*>?, view1: View?, position: Int, id: Long ->
            val item = list.adapter.getItem(position) as NamedItem
            val intensity = item.id
            val c = getWindow().model.momentModel
            val w = c.weatherController
            // checkNotNull throws IllegalStateException if no debug weather is set.
            val weather: MomentWeather = checkNotNull(w.getDebugWeather())
            val precipitation: Precipitation = weather.sky.precipitation
            val isDefault = StringUtils.areEqual(intensity, "default")
            precipitation.error = if (isDefault) RsError("notProvided", null) else null
            if (!isDefault) {
                if (precipitation.mode == null) precipitation.mode = "snow"
                precipitation.intensity = intensity
            }
            // The invalidation is posted to the GL thread, which is where the weather controller
            // is read.
            getUiThread().post(InvalidateControllerAction(w))
        }
        val ab = AlertDialog.Builder(context)
        ab.setView(view)
        ab.create().show()
    }

    /**
     * Subscription-powered licenses go to the subscription screen; all others get the sale dialog.
     */
    override fun showLicense() {
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isSubscriptionPowered) {
            val context = mainFragment.requireContext()
            ActivityHelper.openSubscriptionScreen(context, true)
        } else {
            showSaleDialog()
        }
    }

    /**
     * Opens the account page, then marks the discount feature as seen, but only when a free user
     * is in sale mode and has not seen it yet. Example: if the feature id is null, wasSeen is
     * false and sale may be true, yet nothing is marked because the id is null.
     */
    override fun showAccount() {
        val fragment = fragment as MainFragment
        fragment.getOverflowMenuController().openAccount()
        val licenseManager = YoModel.licenseManager
        val discountSaleFeatureId: String? = licenseManager.getDiscountSaleFeatureId()
        var wasSeen = (discountSaleFeatureId != null) && GeneralOptions.wasFeatureSeen(discountSaleFeatureId)
        val sale = YoModel.isFree && (licenseManager.isSaleMode) && !wasSeen
        if (sale && discountSaleFeatureId != null) GeneralOptions.markFeatureSeen(discountSaleFeatureId)
    }

    /** The organizer's result (see onLandscapeModified). */
    internal fun handleLandscapeResult(event: PritaVanResult) = onLandscapeModified(event)

    /**
     * The save-landscape dialog is shown only when all three checks pass: the landscape was
     * modified, SAF is available, and landscape storage is not yet initialized.
     */
    internal fun onLandscapeModified(event: PritaVanResult) {
        if (!event.isLandscapeModified) {
            return
        }
        if (!SafStorage.isSafAvailable()) {
            return
        }
        if (!AppServices.landscapeStorage.isInitialized) {
            awin.showSaveLandscapeDialog()
        }
    }

    override fun reportError(error: RsError) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostActivity())
        builder.setTitle(Localizer.get("Error"))
        // The internal details are shown if present; otherwise the user-facing message is used.
        builder.setMessage(error.internalDetails ?: error.errorMessage)
        val dialog = builder.create()
        dialog.show()
    }

    @SuppressLint("SetTextI18n")
    private fun showSaleDialog() {
        // Passes -1 as the next launch count for the "sale" offer before the dialog is built.
        GeneralOptions.setNextOfferLaunchCount("sale", -1)
        val dialogView = LayoutInflater.from(fragment.activity).inflate(R.layout.sale_dialog_layout, null)
        val discountPercent = YoModel.remoteConfig.discountPercent
        val name = dialogView.requireViewById<TextView>(R.id.name)
        name.text = "YoWindow - " + Localizer.get("Full Version")
        val sale = dialogView.requireViewById<TextView>(R.id.sale)
        sale.text = Localizer.format("Sale! {0}% off", discountPercent.toString())
        val summary = dialogView.requireViewById<TextView>(R.id.summary)
        var details = """
            ${Localizer.get("No ads, no limitations, all landscapes available")}
            - ${Localizer.get("Forecast in notification area")}
            """.trimIndent()
        // The three-item list replaces the default two-line text only when the
        // notification-forecast phrase has a translation.
        if (Localizer.findTranslation("Forecast in notification area") != null) {
            details = """
                - ${Localizer.get("No advertising")}
                - ${Localizer.get("All landscapes available")}
                - ${Localizer.get("Forecast in notification area")}
                """.trimIndent()
        }
        summary.text = details
        val checkBox = dialogView.requireViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = View.VISIBLE
        // Checked by default, so closing the dialog reschedules the offer unless the user unticks
        // the box.
        checkBox.isChecked = true
        checkBox.text = Localizer.get("Remind Me Later")
        val builder = androidx.appcompat.app.AlertDialog.Builder(getHostContext())
        builder.setView(dialogView).setCancelable(true)
        val dialog = builder.create()
        val fullVersionButton = dialogView.requireViewById<Button>(R.id.add_button)
        fullVersionButton.text = Localizer.get("Get Full Version")
        fullVersionButton.setOnClickListener { view1: View? ->
            refreshMainActivity()
            dialog.dismiss()
        }
        val image = dialogView.requireViewById<ImageView>(R.id.image)
        image.setOnClickListener { view: View? ->
            refreshMainActivity()
            dialog.dismiss()
        }
        val url = StringBuilder().apply {
            append("http://")
            append(YoModel.rootDomain)
            append("/img/forever/sale")
            append(discountPercent)
            var language = Localizer.getLanguage(Localizer.getLocale())
            // Ukrainian shows the Russian image
            if ("uk" == language) language = "ru"
            val a = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
            if (!IntFormat.contains(a, language)) language = "en"
            append("/")
            append(language)
            append(".png")
        }
        // Picasso scales the image to the ImageView's size and shows the app icon until the load
        // completes.
        Picasso.get().load(url.toString()).fit().placeholder(R.drawable.ic_yowindow).into(image)
        dialog.setCanceledOnTouchOutside(true)
        // Cancel and dismiss both read the checkbox at the moment the dialog closes, not when it
        // was shown.
        dialog.setOnCancelListener { scheduleSaleOffer(checkBox.isChecked) }
        val mainFragment = fragment as MainFragment
        dialog.setOnDismissListener {
            scheduleSaleOffer(checkBox.isChecked)
            mainFragment.onAfterNativePopupClosed()
        }
        // Called just before show(), and paired with onAfterNativePopupClosed in the dismiss
        // listener.
        mainFragment.onBeforeNativePopupShown()
        dialog.show()
    }

    /**
     * Starts the full-version purchase from the host activity, despite the method's name.
     */
    private fun refreshMainActivity() {
        val fragment = mainFragment
        val activity = fragment.requireActivity()
        ActivityHelper.buyFullVersion(activity)
    }

    /**
     * requireActivity throws IllegalStateException if the fragment is not attached.
     */
    fun getHostActivity(): Activity {
        return fragment.requireActivity()
    }

    fun getHostContext() = fragment.requireContext()
    /**
     * The window's GL thread, where scene and weather changes are posted.
     */
    fun getUiThread(): GlThreadController {
        return getWindow().glThreadController
    }

    fun getAppContainer(): BaseLandscapeView {
        return getWindow().landscapeView
    }

    /**
     * Does nothing when "Remind Me Later" is unchecked; otherwise passes 2 as the timeout for the
     * "sale" offer.
     */
    private fun scheduleSaleOffer(isChecked: Boolean) {
        if (!isChecked) return
        val hideTimeout = 2
        GeneralOptions.scheduleNextLaunchOffer("sale", hideTimeout)
    }

    /**
     * Posted to the main thread rather than run inline, so the radar activity opens outside the
     * current call.
     */
    override fun openRadar() {
        App.mainThread().post { mainFragment.openRadarActivity() }
    }

    override fun share(subject: String, message: String) {
        // Shares a screenshot together with the given subject and text through the host's share
        // controller.
        mainFragment.shareController.shareScreenshotWithText(subject, message)
    }

    /**
     * Posted to the main thread in the same way as openRadar.
     */
    override fun openReportWeather() {
        App.mainThread().post { mainFragment.showReportWeatherDialog() }
    }
}
