package yo.lib.mp.model.options

import app.common.App
import app.common.AppContext
import app.state.Devices
import app.gpu.GpuInfo
import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long
import rs.lib.mp.json.JsonUtil
import app.sound.TimeFormat
import yo.lib.mp.model.YoModel

object GeneralOptions : OptionsNode("general") {
    const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"
    const val ID_PHOTO_LANDSCAPE = "photoLandscape"
    const val ID_SALE = "sale"
    const val IS_IMMERSIVE_MODE = false
    const val RADAR_TRIAL_DAYS_LEFT = 5
    const val TO_ANIMATE_PHOTO_LANDSCAPES = true
    const val TO_SHOW_EXIT_CONFIRMATION = true
    const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true
    private const val toShowIceInPhotoLandscapesDefault = true

    class ReminderGuide(name: String) : OptionsNode(name) {
        companion object {
            const val COUNTDOWN = 0
            const val TO_SHOW = true
        }

        var toShow: Boolean by GeneralOptionsReminderGuideSpecialInlinedObservableClosure(TO_SHOW, this)
        var timestamp: Long by GeneralOptionsReminderGuideSpecialInlinedObservableClosure2(0L, this)
        var countdown: Int by GeneralOptionsReminderGuideSpecialInlinedObservableClosure3(COUNTDOWN, this)

        override fun doReadJson(json: JsonObject?) {
            toShow = JsonUtil.getBoolean(json, "show", TO_SHOW)
            countdown = JsonUtil.getInt(json, "countdown", COUNTDOWN)
            timestamp = TimeFormat.parseTime(JsonUtil.getString(json, "timestamp"))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "show", toShow, TO_SHOW)
            JsonUtil.putIntWithDefault(parent, "countdown", countdown, COUNTDOWN)
            JsonUtil.putString(parent, "timestamp", TimeFormat.formatTime(timestamp))
        }
    }

    object SeenLandscapes : OptionsNode("selectedLandscapes") {
        val idToSelected: MutableMap<String, Boolean> = LinkedHashMap()

        override fun doReadJson(json: JsonObject?) {
            // Each value must be a JSON primitive holding a boolean, or the cast or the boolean
            // read throws. Entries are added to the map and never cleared, so keys missing from
            // the JSON keep their current value.
            json?.entries?.forEach { entry ->
                idToSelected[entry.key] = (entry.value as JsonPrimitive).boolean
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            super.doWriteJson(parent)
            for ((key, value) in idToSelected) {
                JsonUtil.putBooleanOrNull(parent, key, value)
            }
        }

        fun setNativeLandscapeSeen(id: String) {
            val isSelected = idToSelected[id]
            // Only changes and invalidates when the id is not yet true, so repeated calls add no
            // work.
            if (isSelected == true) return
            idToSelected[id] = true
            invalidate()
        }

        fun wasNativeLandscapeSeen(id: String): Boolean {
            return idToSelected[id] ?: false
        }
    }

    object Parallax : OptionsNode("parallax") {
        const val IS_ENABLED = true

        var isEnabled: Boolean by GeneralOptionsParallaxSpecialInlinedObservableClosure(IS_ENABLED, this)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    object Fun : OptionsNode("fun") {
        const val IS_ENABLED = true

        var isEnabled: Boolean by GeneralOptionsFunSpecialInlinedObservableClosure(IS_ENABLED, this)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    object AppUpdate : OptionsNode("appUpdate") {
        var lastOfferVersionCode: Long by GeneralOptionsAppUpdateSpecialInlinedObservableClosure(0L, this)

        override fun doReadJson(json: JsonObject?) {
            lastOfferVersionCode = JsonUtil.getLong(json, "lastOfferVersionCode", 0L)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
        }
    }

    class OfferInfo {
        var launchCount = 0L
        var launchDelta = 0L
    }

    val backgroundLocationDisabledGuide = ReminderGuide("backgroundLocationDisabledGuide")

    val alarmNotificationDisabledGuide = ReminderGuide("alarmNotificationDisabledGuide")

    val authoredLandscapesAndroidQMigrationGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")

    val paymentIsBackSoonRuGuide = ReminderGuide("paymentIsBackSoonRu")

    val seenLandscapes = SeenLandscapes

    val parallax = Parallax

    val haveFun = Fun

    val appUpdate = AppUpdate

    private val offerMap: MutableMap<String, OfferInfo> = LinkedHashMap()
    private val seenFeatureIds: MutableSet<String> = LinkedHashSet()

    var isTutorialComplete: Boolean by GeneralOptionsSpecialInlinedObservableClosure(false, this)

    var isTutorialInspectorComplete: Boolean by GeneralOptionsSpecialInlinedObservableClosure2(false, this)

    var isTutorialSwipeDownComplete: Boolean by GeneralOptionsSpecialInlinedObservableClosure3(false, this)

    var isTutorialSwipeDownCancelled: Boolean by GeneralOptionsSpecialInlinedObservableClosure4(false, this)

    var wasHudSwipedDown: Boolean by GeneralOptionsSpecialInlinedObservableClosure5(false, this)

    var wasHudSwipedUp: Boolean by GeneralOptionsSpecialInlinedObservableClosure6(false, this)

    var isNotificationPermissionRequested: Boolean by GeneralOptionsSpecialInlinedObservableClosure7(false, this)

    var isRuSubscriptionOffered: Boolean by GeneralOptionsSpecialInlinedObservableClosure8(false, this)

    var wasPhotoLandscapeMade: Boolean by GeneralOptionsSpecialInlinedObservableClosure9(false, this)

    @JvmStatic
    var wasAnyLandscapeSelected: Boolean by GeneralOptionsSpecialInlinedObservableClosure10(false, this)

    @JvmStatic
    var wasLandscapeButtonTapped: Boolean by GeneralOptionsSpecialInlinedObservableClosure11(false, this)

    var landscapeButtonTapTimestamp: Long by GeneralOptionsSpecialInlinedObservableClosure12(0L, this)

    var toShowExternalStorageAlert: Boolean by GeneralOptionsSpecialInlinedObservableClosure13(TO_SHOW_EXTERNAL_STORAGE_ALERT, this)

    var toAnimatePhotoLandscapes: Boolean by GeneralOptionsSpecialInlinedObservableClosure14(TO_ANIMATE_PHOTO_LANDSCAPES, this)

    var toShowIceInPhotoLandscapes: Boolean by GeneralOptionsSpecialInlinedObservableClosure15(toShowIceInPhotoLandscapesDefault, this)

    var toShowWaterInPhotoLandscapesAuto: Boolean = true

    private var userToShowWaterInPhotoLandscapes: Boolean? = null

    var toShowDeviceTimeZoneForHome: Boolean? = null

    var gmtCorrectionMinutes: Int by GeneralOptionsSpecialInlinedObservableClosure16(0, this)

    var isStatusBarVisible: Boolean = true

    var rateClickedGmt: Long by GeneralOptionsSpecialInlinedObservableClosure17(0L, this)

    var installVersion: String? by GeneralOptionsSpecialInlinedObservableClosure18(null, this)

    var radarLastUseTimestamp: Long by GeneralOptionsSpecialInlinedObservableClosure19(0L, this)

    var radarTrialDaysLeft: Int by GeneralOptionsSpecialInlinedObservableClosure20(RADAR_TRIAL_DAYS_LEFT, this)

    var werePhotoLandscapesUpgradedForYoWindow_2_4: Boolean by GeneralOptionsSpecialInlinedObservableClosure21(false, this)

    var wereRegionsUpgradedForYoWindow_2_7: Boolean by GeneralOptionsSpecialInlinedObservableClosure22(false, this)

    @JvmStatic
    var seenLandscapeButtonMoved_2_35: Boolean by GeneralOptionsSpecialInlinedObservableClosure23(false, this)

    var toShowExitConfirmation: Boolean by GeneralOptionsSpecialInlinedObservableClosure24(TO_SHOW_EXIT_CONFIRMATION, this)

    var toSkipPostSplashInterstitial: Boolean by GeneralOptionsSpecialInlinedObservableClosure25(false, this)

    var lastTemperatureLeapCheckGmt: Long by GeneralOptionsSpecialInlinedObservableClosure26(0L, this)

    var lastRainCheckGmt: Long by GeneralOptionsSpecialInlinedObservableClosure27(0L, this)

    var storageYoWindowFolder: String? by GeneralOptionsSpecialInlinedObservableClosure28(null, this)

    var lastSaleDate: Long by GeneralOptionsSpecialInlinedObservableClosure29(0L, this)

    var rateSeenGmt: Long by GeneralOptionsSpecialInlinedObservableClosure30(0L, this)

    var wasRandomLandscapeOfferSeen: Boolean by GeneralOptionsSpecialInlinedObservableClosure31(false, this)

    var wasOpenAnyLandscapeSeen: Boolean by GeneralOptionsSpecialInlinedObservableClosure32(false, this)

    init {
        toShowWaterInPhotoLandscapesAuto = true
        // Water is off by default on mobile devices below SDK level 21;
        // glAutoDetectShowWaterOnPhotoLandscapes may change this later.
        if (Devices.isMobile && Devices.sdkVersion < 21) {
            toShowWaterInPhotoLandscapesAuto = false
        }
        // Child nodes are registered here so they are read and written together with this node.
        addChild(seenLandscapes)
        addChild(parallax)
        addChild(haveFun)
        addChild(appUpdate)
        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(paymentIsBackSoonRuGuide)
    }

    val areTutorialsComplete: Boolean
        get() {
            return isTutorialComplete &&
                    isTutorialInspectorComplete &&
                    wasHudSwipedDown &&
                    wasHudSwipedUp
        }

    val installVersionCode: Int
        get() {
            val v = installVersion
            // Throws NumberFormatException if the stored string is not an integer; -1 means no
            // install version was recorded.
            return if (v != null) v.toInt() else -1
        }

    val toShowUnlimitedVsFreeAlert: Boolean
        get() {
            return true
        }

    override fun doReadJson(json: JsonObject?) {
        isTutorialComplete = JsonUtil.getBoolean(json, "tutorialComplete", false)
        isTutorialInspectorComplete = JsonUtil.getBoolean(json, "tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = JsonUtil.getBoolean(json, "tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = JsonUtil.getBoolean(json, "tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = JsonUtil.getBoolean(json, "wasHudSwipedDown", false)
        wasHudSwipedUp = JsonUtil.getBoolean(json, "wasHudSwipedUp", false)
        isNotificationPermissionRequested = JsonUtil.getBoolean(json, "isNotificationPermissionRequested", false)
        isRuSubscriptionOffered = JsonUtil.getBoolean(json, "isRuSubscriptionOffered", false)
        wasPhotoLandscapeMade = JsonUtil.getBoolean(json, "photoLandscapeMade", false)
        wasAnyLandscapeSelected = JsonUtil.getBoolean(json, "landscapeWasSelected", false)
        wasLandscapeButtonTapped = JsonUtil.getBoolean(json, "landscapeButtonTapped", false)
        landscapeButtonTapTimestamp = TimeFormat.parseTime(JsonUtil.getString(json, "landscapeButtonTapTimestamp"))
        toShowExternalStorageAlert =
            JsonUtil.getBoolean(json, "showExternalStorageAlert", TO_SHOW_EXTERNAL_STORAGE_ALERT)
        toAnimatePhotoLandscapes = JsonUtil.getBoolean(json, "animatePhotoLandscapes", TO_ANIMATE_PHOTO_LANDSCAPES)
        toShowIceInPhotoLandscapes =
            JsonUtil.getBoolean(json, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapesDefault)
        userToShowWaterInPhotoLandscapes = JsonUtil.getBooleanOrNull(json, "showWaterInPhotoLandscapes")
        toShowDeviceTimeZoneForHome = JsonUtil.getBooleanOrNull(json, "showDeviceTimeZoneForHome")
        gmtCorrectionMinutes = JsonUtil.getInt(json, "gmtCorrectionMinutes", 0)
        // Only copied from JSON when the key exists, so a missing key leaves the value already
        // held in settings untouched instead of resetting it to false.
        if (JsonUtil.hasKey(json, "immersiveMode")) isImmersiveMode = JsonUtil.getBoolean(json, "immersiveMode", false)
        rateClickedGmt = TimeFormat.parseTime(JsonUtil.getString(json, "rateClickedGmt"))
        installVersion = JsonUtil.getString(json, "installVersionCode")
        radarLastUseTimestamp = TimeFormat.parseTime(JsonUtil.getString(json, "radarLastUseTimestamp"))
        radarTrialDaysLeft = JsonUtil.getInt(json, "radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 =
            JsonUtil.getBoolean(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonUtil.getBoolean(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        seenLandscapeButtonMoved_2_35 = JsonUtil.getBoolean(json, "wasLandscapeButtonMoved_2_35", false)
        toShowExitConfirmation = JsonUtil.getBoolean(json, "showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
        toSkipPostSplashInterstitial = JsonUtil.getBoolean(json, "skipPsi", false)
        lastTemperatureLeapCheckGmt = JsonUtil.getLong(json, "lastTemperatureLeapCheckGmt", 0L)
        lastRainCheckGmt = JsonUtil.getLong(json, "last_rain_check_gmt", 0L)
        storageYoWindowFolder = JsonUtil.getString(json, "storageYoWindowFolder")
        lastSaleDate = TimeFormat.parseTime(JsonUtil.getString(json, "lastSaleDate"))
        rateSeenGmt = TimeFormat.parseTime(JsonUtil.getString(json, "rateSeenGmt"))
        wasRandomLandscapeOfferSeen = JsonUtil.getBoolean(json, "randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = JsonUtil.getBoolean(json, "openAnyLandscapeSeen", false)
        // Offer counters and seen features are stored under keys built from their ids
        json?.entries?.forEach { (key, value) ->
            var id = findIdForPostfix(key, "OfferLaunchCount")
            if (id != null) {
                val offerInfo = requestOfferInfo(id)
                offerInfo.launchCount = (value as JsonPrimitive).long
            }
            id = findIdForPostfix(key, "OfferLaunchDelta")
            if (id != null) {
                val offerInfo = requestOfferInfo(id)
                offerInfo.launchDelta = (value as JsonPrimitive).long
            }
            id = findIdForPrefix(key, "featureSeen_")
            if (id != null) {
                seenFeatureIds.add(id)
            }
        }
    }

    private fun findIdForPostfix(key: String, postfix: String): String? {
        return if (key.endsWith(postfix)) {
            key.substring(0, key.length - postfix.length)
        } else null
    }

    private fun findIdForPrefix(key: String, prefix: String): String? {
        return if (key.startsWith(prefix)) {
            key.substring(prefix.length)
        } else null
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putBoolean(parent, "tutorialComplete", isTutorialComplete, false)
        JsonUtil.putBoolean(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
        JsonUtil.putBoolean(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
        JsonUtil.putBoolean(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
        JsonUtil.putBoolean(parent, "wasHudSwipedDown", wasHudSwipedDown, false)
        JsonUtil.putBoolean(parent, "wasHudSwipedUp", wasHudSwipedUp, false)
        JsonUtil.putBoolean(parent, "isNotificationPermissionRequested", isNotificationPermissionRequested, false)
        JsonUtil.putBoolean(parent, "isRuSubscriptionOffered", isRuSubscriptionOffered, false)
        JsonUtil.putBoolean(parent, "photoLandscapeMade", wasPhotoLandscapeMade, false)
        JsonUtil.putBoolean(parent, "landscapeWasSelected", wasAnyLandscapeSelected, false)
        JsonUtil.putBoolean(parent, "landscapeButtonTapped", wasLandscapeButtonTapped, false)
        JsonUtil.putString(parent, "landscapeButtonTapTimestamp", TimeFormat.formatTime(landscapeButtonTapTimestamp))
        JsonUtil.putBoolean(parent, "showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
        JsonUtil.putBoolean(parent, "animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMATE_PHOTO_LANDSCAPES)
        JsonUtil.putBoolean(parent, "showIceInPhotoLandscapes", toShowIceInPhotoLandscapes, toShowIceInPhotoLandscapesDefault)
        JsonUtil.putBooleanOrNull(parent, "showWaterInPhotoLandscapes", userToShowWaterInPhotoLandscapes)
        JsonUtil.putBooleanOrNull(parent, "showDeviceTimeZoneForHome", toShowDeviceTimeZoneForHome)
        JsonUtil.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        JsonUtil.putString(parent, "rateClickedGmt", TimeFormat.formatTime(rateClickedGmt))
        JsonUtil.putString(parent, "installVersionCode", installVersion)
        JsonUtil.putString(parent, "radarLastUseTimestamp", TimeFormat.formatTime(radarLastUseTimestamp))
        JsonUtil.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
        JsonUtil.putBooleanOrNull(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        JsonUtil.putBooleanOrNull(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        JsonUtil.putBooleanOrNull(parent, "wasLandscapeButtonMoved_2_35", seenLandscapeButtonMoved_2_35)
        JsonUtil.putBooleanOrNull(parent, "showExitConfirmation", toShowExitConfirmation)
        JsonUtil.putBooleanOrNull(parent, "skipPsi", toSkipPostSplashInterstitial)
        JsonUtil.putLong(parent, "lastTemperatureLeapCheckGmt", lastTemperatureLeapCheckGmt)
        JsonUtil.putLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
        JsonUtil.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        JsonUtil.putString(parent, "lastSaleDate", TimeFormat.formatTime(lastSaleDate))
        JsonUtil.putString(parent, "rateSeenGmt", TimeFormat.formatTime(rateSeenGmt))
        JsonUtil.putBooleanOrNull(parent, "randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
        JsonUtil.putBooleanOrNull(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // Keys are the offer id followed by a suffix, the same form doReadJson splits apart; an id
        // ending in a suffix would be read back wrongly.
        for (e in offerMap) {
            JsonUtil.putLong(parent, e.key + "OfferLaunchCount", e.value.launchCount)
            JsonUtil.putLong(parent, e.key + "OfferLaunchDelta", e.value.launchDelta)
        }
        for (id in seenFeatureIds) {
            val name = "featureSeen_$id"
            JsonUtil.putBooleanOrNull(parent, name, true)
        }
    }

    /**
     * Stored in YoModel.settings rather than in this node's JSON, so reading from settings never
     * depends on this node being loaded; setting it still invalidates this node so the JSON copy
     * is rewritten.
     */
    var isImmersiveMode: Boolean
        get() {
            return YoModel.settings.getBoolean("immersiveMode", false)
        }
        set(value) {
            YoModel.settings.setBoolean("immersiveMode", value)
            invalidate()
        }

    var toShowWaterInPhotoLandscapes: Boolean
        get() {
            // A user choice, once stored, wins over the device-based automatic value; null means
            // the user never chose.
            return userToShowWaterInPhotoLandscapes ?: toShowWaterInPhotoLandscapesAuto
        }
        set(value) {
            // Compares against the effective value, so setting the value that auto-detection
            // already gives stores no user override and the setting keeps following
            // auto-detection.
            if (toShowWaterInPhotoLandscapes == value) return
            userToShowWaterInPhotoLandscapes = value
            invalidate()
        }

    val isRateClickedExpired: Boolean
        get() {
            // Expires one day after the click: 24 * 60 * 60 * 1000 = 86,400,000 ms. An unset time
            // never expires.
            return if (TimeFormat.isUnset(rateClickedGmt)) false else TimeFormat.now() - rateClickedGmt > 24 * 60 * 60 * 1000
        }

    /**
     * Returns true if rate message was not seen for a year.
     */
    val isRateRequired: Boolean
        get() {
            // Falls back to the click time when the message was never marked seen; if both are
            // unset, rating is required at once.
            var timestamp = rateSeenGmt
            if (TimeFormat.isUnset(timestamp)) {
                timestamp = rateClickedGmt
            }
            return if (TimeFormat.isUnset(timestamp)) {
                true
            } else timestamp + 365 * 24 * 3600 * 1000L < TimeFormat.now()
        }

    fun landscapeButtonTapped() {
        // The timestamp is refreshed on every tap, while the flag is written only once.
        landscapeButtonTapTimestamp = TimeFormat.now()
        if (wasLandscapeButtonTapped) return
        wasLandscapeButtonTapped = true
    }

    fun glAutoDetectShowWaterOnPhotoLandscapes() {
        if (!Devices.isMobile || !Devices.supportsGpuDetection) return
        val isSupportingHighGraphics = glIsSupportingHighGraphics()
        val handler = AppContext.mainHandler
        // Detection runs on the calling thread, but the result is handed to the main thread.
        handler.post(GeneralOptionsGlAutoDetectShowWaterOnPhotoLandscapesClosure(isSupportingHighGraphics))
    }

    private fun glIsSupportingHighGraphics(): Boolean {
        // On Android the SDK level is checked before any screen or GPU test, so devices below 24
        // always report false.
        if (Devices.getOsName() == "Android" && Devices.sdkVersion < 24) {
            return false
        }
        // Only large screens (longer side at least 1400) are checked against the GPU fill rate; a
        // missing GPU spec counts as supported.
        val screenMax = max(Devices.width, Devices.height)
        if (screenMax >= 1400) {
            val gpuSpec = GpuInfo.currentSpec()
            if (gpuSpec != null && gpuSpec.fillRate < 3) {
                return false
            }
        }
        return true
    }

    /**
     * Marks feature as seen by user.
     */
    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        // Returns early on a duplicate so an id already stored does not invalidate the node again.
        if (seenFeatureIds.contains(featureId)) return
        seenFeatureIds.add(featureId)
        invalidate()
    }

    /**
     * Returns true if feature was seen.
     */
    @JvmStatic
    fun wasFeatureSeen(featureId: String): Boolean {
        return seenFeatureIds.contains(featureId)
    }

    fun scheduleNextLaunchOffer(id: String, deltaFactor: Int = 2) {
        val launchCount = GeneralSettings.activitySessionCount
        val delta = getOfferLaunchDelta(id)
        setOfferLaunchDelta(id, delta * deltaFactor)
        // The next offer is due one current delta from now, while the stored delta grows for the
        // following time. Example: session 7, delta 2, factor 2 gives next count 9 and stored
        // delta 4.
        setNextOfferLaunchCount(id, launchCount + delta)
    }

    private fun getDefaultOfferLaunchCount(id: String): Long {
        if (id == ID_PHOTO_LANDSCAPE) {
            return 10
        }
        return 2
    }

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        val offerInfo = offerMap[id]
        // With no stored entry the delta is 2, which matches the default for every id except
        // ID_PHOTO_LANDSCAPE.
        return offerInfo?.launchDelta ?: 2L
    }

    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long {
        val offerInfo = offerMap[id]
        return offerInfo?.launchCount ?: 0L
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        val offerInfo = requestOfferInfo(id)
        offerInfo.launchDelta = value
        invalidate()
    }

    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        // The default launch count is used as the starting delta: 10 for ID_PHOTO_LANDSCAPE, 2 for
        // any other id. A next count of 0 makes the offer due at once.
        setOfferLaunchDelta(id, getDefaultOfferLaunchCount(id))
        setNextOfferLaunchCount(id, 0L)
    }

    @JvmStatic
    fun setNextOfferLaunchCount(id: String, value: Long) {
        val offerInfo = requestOfferInfo(id)
        offerInfo.launchCount = value
        invalidate()
    }

    /**
     * Creates and stores an empty entry on first access without calling invalidate; callers that
     * change it call invalidate themselves.
     */
    private fun requestOfferInfo(id: String): OfferInfo {
        var offerInfo = offerMap[id]
        if (offerInfo == null) {
            offerInfo = OfferInfo()
            offerMap[id] = offerInfo
        }
        return offerInfo
    }
}
