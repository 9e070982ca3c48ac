/*
 * Builds the top-level settings menu as a tree of groups and items, and writes the user's changes
 * back into shared option objects. Each buildMenu call disposes of earlier nodes and then adds, in
 * order, the main, sound, weather, view and more groups. Items that only apply to mobile devices
 * are added only when Devices.isMobile is set. Each item's enabled and visible flags are read once
 * from YoModel, billing and license state while the menu is built. The listener classes for the
 * volume counter and the parallax and full screen toggles copy new values into SoundOptions and
 * GeneralOptions.
 */
package debugmenu

import billing.Purchase
import app.state.Devices
import app.locale.Localizer
import app.locale.Localizer.localize
import units.UnitSettings
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import app.model.Counter
import app.model.Group
import app.model.Landmark
import app.model.Toggle

class MainSettingsScreen : SettingsMenu() {
    /**
     * The title is localized once, when the screen is constructed, and is returned unchanged
     * afterwards.
     */
    private val key = Localizer.settingsTitle()

    private class ParallaxListener : Function1<Boolean?, Unit> {
        override fun invoke(p1: Boolean?) {
            applyParallax(p1)
        }
        fun applyParallax(isOn: Boolean?) {
            // checkNotNull throws IllegalStateException if the toggle ever reports null.
            GeneralOptions.parallax.isEnabled = checkNotNull(isOn)
        }
    }

    /**
     * Keeps a reference to its toggle so it can read that toggle's state when notified.
     */
    private class ImmersiveModeListener(private val toggle: Toggle) : Function1<Boolean?, Unit> {
        override fun invoke(p1: Boolean?) {
            applyImmersiveMode(p1)
        }
        fun applyImmersiveMode(isOn: Boolean?) {
            // Stores the toggle's current checkedChanged value rather than the argument passed in.
            GeneralOptions.isImmersiveMode = toggle.checkedChanged.value
        }
    }

    private class VolumeListener : Function1<Int?, Unit> {
        override fun invoke(p1: Int?) {
            applyVolume(checkNotNull(p1))
        }
        fun applyVolume(value: Int) {
            // Converts the counter's whole-number percentage to a fraction, e.g. 75 becomes 0.75,
            // the inverse of the scaling at seeding time.
            SoundOptions.volume = value / 100f
        }
    }

    /**
     * Refreshes its summary from UnitSettings on every invalidate, so the row shows the current
     * unit choice.
     */
    class UnitsItem(key_: String) : Landmark("units", key_) {
        override fun onInvalidate() {
            summary = UnitSettings.currentSummary()
        }
    }

    override val title: String
        get() = key

    override fun onHide() {}

    override fun buildMenu() {
        // Rebuilding starts by disposing of nodes from any earlier build.
        disposeNodes()

        val devices = Devices
        val main = Group("main", null)
        addNode(main)
        var item: Landmark
        var group: Group

        if (devices.isMobile) {
            item = Landmark("download_new_version", localize("Download new version!"))
            item.summary = localize("You need to update YoWindow")
            item.isActive = false
            // Enabled only when remote config reports a newer release and the app was not
            // installed from one particular store.
            item.isEnabled = YoModel.remoteConfig.isNewReleaseAvailable && YoModel.store != Store.HUAWEI
            item.isVisible = true
            main.addChild(item)
        }

        if (devices.isMobile) {
            item = Landmark("get_full_version", localize("Get Full Version"))
            item.summary = localize("No ads") + ". " + localize("Remove limitations") + "."
            item.isActive = false
            item.isEnabled = YoModel.licenseManager.isFree && YoModel.isAdsAvailable
            // Under subscription-based licensing the item is disabled even for free users who
            // could see ads.
            if (isSubscriptionPowered()) {
                item.isEnabled = false
            }
            item.isVisible = true
            main.addChild(item)
        }

        if (devices.isMobile) {
            item = Landmark("notification", localize("Notifications"))
            item.isEnabled = YoModel.areNotificationsAvailable
            item.summary = localize("Temperature in Status Bar")
            item.isActive = false
            item.isVisible = true
            main.addChild(item)

            item = Landmark("wallpaper", "Android " + localize("Wallpaper"))
            item.isActive = false
            item.isEnabled = YoModel.isWallpaperAvailable
            // Visibility follows availability, so an unavailable wallpaper entry is hidden rather
            // than greyed out.
            item.isVisible = item.isEnabled
            main.addChild(item)
        }

        if (devices.isMobile) {
            item = Landmark("alarm_clock", localize("Alarm Clock"))
            item.isEnabled = YoModel.isAlarmClockSupported
            item.summary = localize("Wake up with YoWindow")
            item.isActive = false
            item.isVisible = true
            main.addChild(item)
        }

        group = Group("sound_category", localize("Sound"))
        addNode(group)

        var number = Counter("sound")
        number.isActive = false
        // Seeds the counter before its listener is attached, so this assignment cannot write back
        // to SoundOptions; e.g. a volume of 0.5 shows as 50.
        number.value.value = (SoundOptions.volume * 100).toInt()
        number.value.addLambda(VolumeListener())
        group.addChild(number)

        group = Group("weather_category", localize("Weather"))
        addNode(group)

        item = Landmark("weather", localize("Weather"))
        item.isActive = false
        item.isVisible = true
        group.addChild(item)

        item = UnitsItem(localize("Units"))
        item.isActive = false
        item.isVisible = true
        group.addChild(item)

        group = Group("view", localize("View"))
        addNode(group)

        var toggle = Toggle("parallax_effect", localize("Parallax effect"))
        toggle.summary = localize("An illusion of 3D space when you tilt the device")
        toggle.isActive = false
        toggle.isEnabled = YoModel.isParallaxAvailable
        // As with volume, the stored value is set before the listener is added, so seeding does
        // not trigger ParallaxListener.
        toggle.checkedChanged.value = GeneralOptions.parallax.isEnabled
        toggle.checkedChanged.addLambda(ParallaxListener())
        group.addChild(toggle)

        if (devices.isMobile) {
            toggle = Toggle("full_screen", localize("Full Screen"))
            // Full screen is disabled on one specific device family.
            toggle.isEnabled = !YoModel.isSberDevice
            toggle.isActive = false
            toggle.checkedChanged.value = GeneralOptions.isImmersiveMode
            toggle.checkedChanged.addLambda(ImmersiveModeListener(toggle))
            group.addChild(toggle)
        }

        // The view group is enabled when any of its items is enabled
        var isAnyOn = false
        // Once a child is found enabled, isAnyOn stays true; here group is the view group, so the
        // result covers parallax and, on mobile, full screen.
        for (child in group.children) {
            if (isAnyOn || child.isEnabled) {
                isAnyOn = true
            }
        }
        group.isEnabled = isAnyOn

        group = Group("more", localize("More"))
        addNode(group)

        item = Landmark("advanced", localize("Advanced"))
        item.isActive = false
        item.isVisible = true
        group.addChild(item)

        if (devices.isMobile) {
            item = Landmark("widgets", localize("Widgets"))
            item.isActive = false
            item.isEnabled = YoModel.areWidgetsAvailable
            item.isVisible = item.isEnabled
            group.addChild(item)
        }

        if (devices.isMobile) {
            item = Landmark("subscriptions", localize("Subscription"))
            item.isActive = false
            // Exactly one of these two entries can be enabled: this one when subscriptions power
            // the license and there is no purchase yet.
            item.isEnabled = isSubscriptionPowered() && purchase == null
            item.isVisible = !YoModel.billingModel.isUnlockedForPeople
            group.addChild(item)

            item = Landmark("subscription_settings", localize("Subscription"))
            item.isActive = false
            // The settings entry needs an existing purchase and is also disabled for two specific
            // stores.
            item.isEnabled = isSubscriptionPowered() && purchase != null && YoModel.store != Store.RUSTORE && YoModel.store != Store.APPBAZAR
            item.isVisible = YoModel.billingModel.isUnlimitedSubscribed
            group.addChild(item)
        }

        if (devices.isMobile) {
            item = Landmark("rate", localize("Rate YoWindow"))
            item.isEnabled = YoModel.isRateAvailable
            item.isActive = false
            item.isVisible = true
            group.addChild(item)
        }

        item = Landmark("about", localize("About"))
        item.isActive = false
        item.isVisible = true
        group.addChild(item)

        item = Landmark("debug", "Debug")
        item.isActive = false
        // Always shown, but can only be opened while debug mode is on.
        item.isEnabled = DebugOptions.isDebugMode
        item.isVisible = true
        group.addChild(item)
    }

    private val purchase: Purchase?
        get() = YoModel.billingModel.purchase

    private fun isSubscriptionPowered(): Boolean = YoModel.licenseManager.isSubscriptionPowered
}
