/*
 * Builds the main menu lists, which the view then reads. Its helper LandscapeSurpriseMenu rebuilds
 * the surprise list and reads the amelie and fiesta flags back from this model. setLocationInfo
 * must run before any rebuild because the radar entry reads locationInfo. The flags and menu mode
 * are plain state, and changing them has no effect until the next rebuildItems; only setMenuMode
 * triggers one itself.
 */
package app.menu

import viewmodel.BaseViewModel
import app.locale.Localizer
import app.common.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.radar.YoRadar
import app.random.RandomUtil
import app.state.Devices

class MenuViewModel : BaseViewModel() {
    /**
     * Calling rebuildItems before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var locationInfo: LocationInfo

    /**
     * Only mode 2 adds the location search entry.
     */
    private var menuMode = 1
    /**
     * items holds the short list of update weather, surprises and alarm clock. menuItems holds the
     * longer list returned by getMenuItems.
     */
    private val items: MutableList<MenuItem2> = ArrayList<MenuItem2>()
    private val menuItems: MutableList<MenuItem2> = ArrayList<MenuItem2>()
    private var wallpaperEnabled = false
    private var amelieEnabled = false
    private var fiestaEnabled = false
    private val surpriseModel = LandscapeSurpriseMenu(this)


    /**
     * The new mode is stored before the items are rebuilt, so this rebuild already sees it.
     */
    fun setMenuMode(mode: Int) {
        this.menuMode = mode
        rebuildItems()
    }

    /**
     * Each call clears and refills both lists, so repeated calls do not duplicate entries.
     */
    fun rebuildItems() {
        surpriseModel.rebuildItems()

        items.clear()
        var item = MenuItem2("update_weather", "refresh", Localizer.localize("Update Weather"))
        items.add(item)
        item = MenuItem2("surprises", "cake", Localizer.localize("Surprises"))
        items.add(item)

        if (Devices.isMobileDevice() && YoModel.isAlarmClockSupported) {
            item = MenuItem2("alarm_clock", null, Localizer.localize("Alarm Clock"))
            items.add(item)
        }

        menuItems.clear()

        // The buy entry needs a free, non-trial mobile user with ads available, who cannot unlock
        // for people, with store shots and video capture off.
        if (Devices.isMobileDevice() && YoModel.licenseManager.isFree && YoModel.isAdsAvailable
                && !YoModel.licenseManager.isTrial && !YoModel.licenseManager.canUnlockForPeople
                && !DebugFlags.isStoreShotsEnabled && !DebugFlags.isVideoCaptureEnabled
        ) {
            val headlines = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            // A new random headline is picked on every rebuild. The label is localized, while the
            // subtitle keeps the English headline.
            val headlineEn = headlines[RandomUtil.randomIndex(headlines)]
            val headline = Localizer.localize(headlineEn)
            val buyUnlimited =
                MenuItem2("buy_unlimited", 3, "yowindow_circle", headline)
            buyUnlimited.isFeatured = true
            buyUnlimited.setSubtitle(headlineEn)

            val remoteConfig = YoModel.remoteConfig
            val discountPercent = remoteConfig.discountPercent
            val licenseManager = YoModel.licenseManager
            // In sale mode, for users who have not tried the introductory subscription, the label
            // shows the discount instead, for example 30 becomes the localized "Sale! 30% off".
            // The entry is also marked promoted and given fixed start and end times.
            if (licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
                buyUnlimited.label = Localizer.localizeFormat("Sale! {0}% off", "" + discountPercent)
                buyUnlimited.setEndTime(4281313536L)
                buyUnlimited.setStartTime(0xffffffff)
                buyUnlimited.promoted = true
            }

            menuItems.add(buyUnlimited)
        }

        // This condition equals the one for the debug entry below, so Test and Debug always appear
        // together.
        if (DebugFlags.isDeveloperMode || DebugOptions.isDebugMode) {
            item = MenuItem2("test", null, "Test")
            item.emoji = "\uD83D\uDE80" // u1F680
            menuItems.add(item)
        }

        if (DebugOptions.isDebugMode || DebugFlags.isDeveloperMode) {
            item = MenuItem2("debug", null, "Debug")
            item.emoji = "\uD83C\uDF5E" // bread
            menuItems.add(item)
        }

        if (DebugFlags.isCaptureEnabled) {
            if (DebugFlags.isStoreShotsEnabled) {
                item = MenuItem2("store_shots", null,
                    Localizer.localize("Store shots"))
                menuItems.add(item)
            }

            if (DebugFlags.isVideoCaptureEnabled) {
                item = MenuItem2("video_capture", null,
                    Localizer.localize("Video capture"))
                menuItems.add(item)
            }
        }

        var label = Localizer.localize("Options")
        // When localization returns "Options" unchanged, as for a missing translation, the label
        // falls back to "Settings".
        if (label == "Options") {
            label = "Settings"
        }
        item = MenuItem2("settings", "settings", label)
        menuItems.add(item)

        if (menuMode == 2 && Devices.isLocationSearchEnabled()) {
            label = Localizer.localize("Locations")
            item = MenuItem2("location_search", "location_city", label)
            menuItems.add(item)
        }

        label = Localizer.localize("Weather")
        item = MenuItem2("weather", "cloud_queue_grey", label)
        menuItems.add(item)
        label = Localizer.localize("Landscape")
        item = MenuItem2("landscape", "landscape", label)
        menuItems.add(item)

        // Label and icon are looked up either way. The radar entry is added only when radar is
        // available for the location and maps are available.
        val radarSupported = YoRadar.isRadarAvailable(locationInfo) && YoModel.isMapAvailable
        var radarLabel = YoRadar.findRadarLabel(locationInfo)
        val radarIcon = YoRadar.findRadarIconId(locationInfo)
        if (radarSupported) {
            item = MenuItem2("radar", radarIcon, radarLabel)

            menuItems.add(item)
        }

        // The separator is added only together with Share, directly before it.
        if (Devices.isMobileDevice() && YoModel.isShareAvailable) {
            menuItems.add(MenuItem2.createSeparator())
            label = Localizer.localize("Share")
            item = MenuItem2("share", "share", label)
            menuItems.add(item)
        }
        if (wallpaperEnabled && YoModel.isWallpaperAvailable) {
            label = Localizer.localize("Set As Wallpaper")
            item = MenuItem2("wallpaper", "wallpaper", label)
            menuItems.add(item)
        }
        // Rate shows while rating is required, or while an earlier rate click has not expired.
        if (Devices.isMobileDevice() && YoModel.isRateAvailable
            && (GeneralOptions.isRateRequired || !GeneralOptions.isRateClickedExpired)
        ) {
            label = Localizer.localize("Rate YoWindow")
            item = MenuItem2("rate", "heart", label)
            menuItems.add(item)
        }
        // Both branches use the id "help", so the handler is the same. Only the label and icon
        // differ.
        if (Devices.isReportIssueEnabled()) {
            label = Localizer.localize("Report issue")
            item = MenuItem2("help", "send", label)
            menuItems.add(item)
        } else {
            label = Localizer.localize("Problem?")
            item = MenuItem2("help", "ambulance", label)
            menuItems.add(item)
        }

        var notificationText: String? = YoModel.remoteConfig.getString("overflow_notification_text")
        // A null or empty remote text adds no notification entry.
        if (notificationText != null && "" != notificationText) {
            val isAdNotification = YoModel.remoteConfig.getBoolean("overflow_notification_not_ad").not()
            // Ad notifications are shown to free users only
            if (!isAdNotification || YoModel.licenseManager.isFree) {
                notificationText = Localizer.localize(notificationText)
                // Ad notifications get kind 3, the same kind as the buy entry. Others get 0.
                val kind = if (isAdNotification) 3 else 0
                item = MenuItem2("notification", kind, "yowindow_square", notificationText)
                menuItems.add(item)
            }
        }
    }

    fun getMenuItems(): MutableList<MenuItem2> {
        return menuItems
    }

    /** The surprise menu's model (getSurpriseModel). */
    val menuModel: LandscapeSurpriseMenu
        get() = surpriseModel

    fun getSurpriseModel(): LandscapeSurpriseMenu {
        return surpriseModel
    }

    fun isAmelieEnabled(): Boolean {
        return amelieEnabled
    }

    fun setAmelieEnabled(enabled: Boolean) {
        this.amelieEnabled = enabled
    }

    fun isFiestaEnabled(): Boolean {
        return fiestaEnabled
    }

    fun setFiestaEnabled(enabled: Boolean) {
        this.fiestaEnabled = enabled
    }

    fun setWallpaperEnabled(enabled: Boolean) {
        this.wallpaperEnabled = enabled
    }

    /**
     * Backed by the same field as isFiestaEnabled() and setFiestaEnabled(). The JvmName keeps its
     * accessors from clashing with those methods on the JVM.
     */
    var isFiestaEnabled: Boolean
        @JvmName("fiestaEnabled") get() = fiestaEnabled
        @JvmName("fiestaEnabled") set(value) {
            fiestaEnabled = value
        }

    /**
     * Shares wallpaperEnabled with setWallpaperEnabled(). The setter is renamed on the JVM to
     * avoid clashing with it.
     */
    var isWallpaperEnabled: Boolean
        get() = wallpaperEnabled
        @JvmName("wallpaperEnabled") set(value) {
            wallpaperEnabled = value
        }

    /** Whether the window shows clouds now. */
    var isCloudy = false

    /**
     * Exposed to Java as updateLocationInfo, which avoids a clash with the setter generated for
     * the lateinit property.
     */
    @JvmName("updateLocationInfo")
    fun setLocationInfo(info: LocationInfo) {
        locationInfo = info
    }

    override fun doDispose() {
    }

    companion object
}
