/*
 * Builds the "Advanced" settings screen from toggles bound to GeneralOptions and DebugOptions,
 * followed by landmark entries. Whether each entry is enabled depends on the license, ads, remote
 * configuration, locale, account features or debug builds. As in the debug menu, earlier nodes are
 * cleared first, and each toggle is seeded from the stored option before a setter that writes
 * changes back is attached. The last toggle combines a derived default with an optional user
 * override.
 */
package debugmenu

import app.common.DebugFlags
import app.locale.Localizer
import app.model.Group
import app.model.Landmark
import app.model.Toggle
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

class GeneralSettingsMenu : SettingsMenu() {

    companion object {}

    override val title: String = Localizer.translate("Advanced")


    /**
     * Writes the fun switch into the nested haveFun options; checkNotNull throws
     * IllegalStateException on a null change.
     */
    private object FunEnabledSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            GeneralOptions.haveFun.isEnabled = checkNotNull(it)
        }
    }

    /**
     * Storing any value here makes the option non-null, which keeps the toggle enabled on every
     * later rebuild.
     */
    private object DeviceTimeZoneSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            GeneralOptions.toShowDeviceTimeZoneForHome = checkNotNull(it)
        }
    }

    private object ExitConfirmationSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            GeneralOptions.toShowExitConfirmation = checkNotNull(it)
        }
    }

    private object SkipPostSplashSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            GeneralOptions.toSkipPostSplashInterstitial = checkNotNull(it)
        }
    }

    private object PhotoLandscapesSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            GeneralOptions.toAnimatePhotoLandscapes = checkNotNull(it)
        }
    }

    /**
     * Although it is listed under general settings, this switch is stored in DebugOptions.
     */
    private object TomorrowVisibleSetter : (Boolean?) -> Unit {
        override fun invoke(it: Boolean?) {
            DebugOptions.isTomorrowVisible = checkNotNull(it)
        }
    }


    override fun buildMenu() {
        disposeNodes()
        val mainGroup = Group("main", null)
        addNode(mainGroup)
        val funToggle = Toggle("fun", Localizer.translate("I want to have fun"))
        funToggle.summary = Localizer.translate("Enable surprises")
        funToggle.checkedChanged.value = GeneralOptions.haveFun.isEnabled
        funToggle.checkedChanged.add(FunEnabledSetter)
        mainGroup.addChild(funToggle)

        val exitConfirmationToggle = Toggle("exit_confirmation", Localizer.translate("Exit confirmation"))
        // Only free-license users with ads available can change exit confirmation; otherwise the
        // toggle stays disabled but still shows the stored value.
        exitConfirmationToggle.isEnabled = YoModel.licenseManager.isFree && YoModel.isAdsAvailable
        exitConfirmationToggle.checkedChanged.value = GeneralOptions.toShowExitConfirmation
        exitConfirmationToggle.checkedChanged.add(ExitConfirmationSetter)
        mainGroup.addChild(exitConfirmationToggle)

        val noAdsOnLaunchToggle = Toggle("no_ads_on_launch", Localizer.translate("Disable ads on app launch"))
        // Adds one more condition to the exit-confirmation rule: remote config must also ask for
        // the post-splash interstitial to be shown.
        noAdsOnLaunchToggle.isEnabled = YoModel.licenseManager.isFree && YoModel.isAdsAvailable && YoModel.remoteConfig.toShowPostSplashInterstitial()
        noAdsOnLaunchToggle.checkedChanged.value = GeneralOptions.toSkipPostSplashInterstitial
        noAdsOnLaunchToggle.checkedChanged.add(SkipPostSplashSetter)
        mainGroup.addChild(noAdsOnLaunchToggle)

        val animatePhotoLandscapesToggle = Toggle("animate_photo_landscapes", Localizer.translate("Animate photo-landscapes"))
        // Availability depends only on the remote "photo_landscape_magic_parallax" flag.
        animatePhotoLandscapesToggle.isEnabled = YoModel.remoteConfig.getBoolean("photo_landscape_magic_parallax")
        animatePhotoLandscapesToggle.checkedChanged.value = GeneralOptions.toAnimatePhotoLandscapes
        animatePhotoLandscapesToggle.checkedChanged.add(PhotoLandscapesSetter)
        mainGroup.addChild(animatePhotoLandscapesToggle)

        val visibleTomorrowToggle = Toggle("tomorrow_visible", Localizer.translate("Show Tomorrow"))
        visibleTomorrowToggle.checkedChanged.value = DebugOptions.isTomorrowVisible
        visibleTomorrowToggle.checkedChanged.add(TomorrowVisibleSetter)
        mainGroup.addChild(visibleTomorrowToggle)

        val rootDomainLandmark = Landmark("root_domain", Localizer.translate("Server"))
        // Compares the language of the current locale with "ru"; for any other language the server
        // entry is disabled.
        rootDomainLandmark.isEnabled = Localizer.getLanguage(Localizer.getLocale()) == "ru"
        mainGroup.addChild(rootDomainLandmark)

        val advertisingLandmark = Landmark("advertising", Localizer.translate("Advertising"))
        // Requires all three of a free license, available ads and the remote "support_gdpr" flag.
        advertisingLandmark.isEnabled =
            YoModel.licenseManager.isFree && YoModel.isAdsAvailable && YoModel.remoteConfig.getBoolean("support_gdpr")
        mainGroup.addChild(advertisingLandmark)

        val blockedAccountsLandmark = Landmark("blocked_accounts", Localizer.translate("Blocked accounts"))
        blockedAccountsLandmark.isEnabled = YoModel.isUserAuthAvailable
        mainGroup.addChild(blockedAccountsLandmark)

        val bannedAccountsLandmark = Landmark("banned_accounts", Localizer.translate("Shadow-banned accounts"))
        // Needs both a debug build and user auth, while blocked accounts above need only user
        // auth.
        bannedAccountsLandmark.isEnabled = DebugFlags.isDebug && YoModel.isUserAuthAvailable
        mainGroup.addChild(bannedAccountsLandmark)

        val sendReportLandmark = Landmark("send_report", Localizer.translate("Send report"))
        sendReportLandmark.isEnabled = true
        mainGroup.addChild(sendReportLandmark)

        val useDeviceTimeZoneToggle = Toggle("show_device_time_for_home", Localizer.translate("Show device time for home location"))
        // Looks up stored information for the resolved home location, which decides the default
        // below.
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        // The default comes from whether the home time region is questionable; a non-null stored
        // choice then overrides it.
        useDeviceTimeZoneToggle.checkedChanged.value = info.isQuestionableTimeRegion()
        GeneralOptions.toShowDeviceTimeZoneForHome?.let { it ->
            useDeviceTimeZoneToggle.checkedChanged.value = it
        }
        useDeviceTimeZoneToggle.checkedChanged.add(DeviceTimeZoneSetter)
        // Enabled when the region is questionable or the user has already chosen. Example: a
        // region that isn't questionable with nothing stored gives an unchecked, disabled toggle;
        // the same region with true stored gives a checked, enabled one.
        useDeviceTimeZoneToggle.isEnabled =
            info.isQuestionableTimeRegion() || GeneralOptions.toShowDeviceTimeZoneForHome != null
        mainGroup.addChild(useDeviceTimeZoneToggle)
    }
}
