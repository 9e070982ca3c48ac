/*
 * Picks and launches one startup guide at a time for the main screen, through the GuideHost hooks.
 * showExtraGuide and showCustomGuide each walk a fixed priority list of conditions. The first
 * condition that holds launches its guide and makes the method return true. After the first guide
 * ends, a notification-permission guide may be added on Android 13 and later. Its finish listener
 * continues to the inspector tutorial or to onDone, which falls back to landscape discovery. Flags
 * persisted in GeneralOptions and GeneralSettings decide which offers still apply, so each guide
 * sets or checks the flag that keeps it from repeating.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.ads.AndroidGdprController
import alarms.AlarmInfo
import app.common.AppContext
import app.debug.MainFragment
import app.diagnostics.Analytics2
import app.display.AlarmPermissionUtils
import app.display.DisplayUtils2
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import app.sound.TimeFormat
import app.util.IntFormat as FormatUtils
import tutorial.AbstractGuide
import tutorial.GuideBase
import tutorial.GuideHost
import tutorial.HomeTutorialGuide
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import yo.wallpaper2.FeatureFlags
import app.YoWindowApp
import rs.lib.mp.event.EventListener

/**
 * Manages startup discovery guides sequence.
 */
class StartupGuideController(win: YoWindowApp) : GuideHost(win) {
    /**
     * Both casts throw if the host is not a BaseHostController whose fragment is a MainFragment.
     */
    val mainFragment: MainFragment
        get() = (this.win as BaseHostController).fragment as MainFragment

    /**
     * Runs when a guide launched from the notification step finishes. The finished flag is read
     * before the guide is disposed. Only when that flag is false does the sequence go on to the
     * inspector or landscape step.
     */
    private val stepListener = EventListener<GuideBase> { d ->
        val isLooping = checkNotNull(d).finished
        d.dispose()
        // Clearing the slot keeps onAllGuidesDone and later launches from seeing the disposed
        // guide as current.
        currentGuide = null
        if (!isLooping) {
            showInspectorOrLandscapeStep()
        }
    }

    private fun showInspectorOrLandscapeStep() {
        // The inspector guide runs only while its tutorial is incomplete and the inspector is
        // hidden; otherwise the sequence ends in onDone.
        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorGuide()
        } else {
            onDone()
        }
    }

    private fun showOceanUpdatePromo(): Boolean {
        val landscapeId = "com.yowindow.ocean"
        val key = landscapeId + "-update"
        if (GeneralOptions.wasFeatureSeen(key)) {
            return false
        }
        // Shown once per key, and only to installs whose first version code was at most 1045; for
        // example, an install at 1046 never sees it.
        if (GeneralOptions.installVersionCode > 1045) {
            return false
        }
        val guide = SingleLandscapeGuide(this, landscapeId, R.drawable.ocean_promo_512)
        val dialog = guide.dialog
        dialog.setLabel(Localizer.localize("Updated"))
        // Both the cast and the null check throw if the landscape is missing or has no manifest
        // name, so the landscape must already be registered.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        dialog.title = Localizer.localize(
            info.manifest.name ?: throw IllegalStateException("Required value was null.")) + " - " +
                Localizer.localize("Updated")
        dialog.description = "\ud83d\udc33\u26f5\ud83d\udef3\ufe0f " +
                Localizer.localize("Fish and ships")
        // Uses the same key that wasFeatureSeen checked above.
        guide.setFeatureKey(key)
        launch(guide)
        return true
    }

    private fun showExternalStorageWarning() {
        val view = View.inflate(mainFragment.activity, R.layout.alert_check_box, null)
        val checkBox = view.requireViewById<CheckBox>(R.id.alert_checkbox)
        // Checked by default, so the warning repeats on later launches unless the user clears the
        // box and presses OK.
        checkBox.setChecked(true)
        checkBox.setText(Localizer.localize("Show again"))
        val builder = AlertDialog.Builder(mainFragment.activity)
        val title = Localizer.localize("YoWindow installed on an external storage.")
        builder.setMessage(Localizer.localize("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(view)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK") { di, i -> saveExternalStorageAlertChoice(checkBox, di, i) }
        builder.create().show()
    }

    private fun saveExternalStorageAlertChoice(checkBox: CheckBox, di: DialogInterface, i: Int) {
        // Written only from the OK button; cancelling the dialog leaves the stored choice
        // unchanged.
        GeneralOptions.toShowExternalStorageAlert = checkBox.isChecked
    }

    fun showUpdateRequiredAlert(title: String) {
        val message = Localizer.localize("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title).setPositiveButton(
            Localizer.localize("Update")) { di, i -> onRateClicked(this, di, i) }
        builder.create().show()
    }

    override fun onDone() {
        // Ends with landscape discovery only for users who have never tapped the landscape button
        // or selected a landscape.
        if (GeneralOptions.wasLandscapeButtonTapped || GeneralOptions.wasAnyLandscapeSelected) {
            return
        }
        launch(LandscapeDiscoveryGuide(this))
    }

    override fun showExtraGuide(): Boolean {
        // The checks below run in priority order. The first match launches one guide and returns
        // true, so at most one extra guide starts per call.
        if (ArtLandscapeGuide.isEnabled()) {
            val guide = ArtLandscapeGuide(this)
            guide.launchOnStart = true
            launch(guide)
            return true
        }
        val isExternalStorage = DisplayUtils2.isExternalStorage(AppContext.context)
        val params: MutableMap<String, String> = HashMap()
        params["action"] = FormatUtils.formatBoolean(isExternalStorage)
        // Logged on every call that gets past the art-landscape check, whether or not the alert is
        // then shown.
        Analytics2.logEvent("externalStorage", params)
        if (GeneralOptions.toShowExternalStorageAlert && isExternalStorage) {
            launch(ExternalStorageAlertGuide(this))
            return true
        }
        val homeId = YoModel.locationManager.resolveHomeId()
        if (LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId).isNotEmpty()) {
            if (FeatureFlags.isNewLandscapesGuideSupported()) {
                launch(NewLandscapesGuide(this))
                return true
            }
            // When the guide is unsupported, the landscapes are marked as notified so this check
            // stops matching on later launches.
            LocationLandscapeUtil.markAllLandscapesNotified(homeId)
        }
        if (GeneralSettings.isNewLandscapesNotificationPending) {
            if (FeatureFlags.isNewLandscapesGuideSupported()) {
                val guide = NewLandscapesGuide(this)
                guide.isGlobalNotification = true
                launch(guide)
                return true
            }
            // Clearing the pending flag likewise keeps an unsupported guide from being considered
            // again.
            GeneralSettings.isNewLandscapesNotificationPending = false
        }
        if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
            launch(LandscapeDiscoveryGuide(this))
            return true
        }
        // Example: an install at version code 1300 that has not seen "unlimitedRadar" gets
        // RadarGuide when the remote flag is true; installs at 1306 or later never do.
        if (GeneralOptions.installVersionCode < 1306 && !GeneralOptions.wasFeatureSeen("unlimitedRadar") &&
            YoModel.remoteConfig.getBoolean("show_radar_button")) {
            launch(RadarGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1335 && !GeneralOptions.wasFeatureSeen("waterOnPhoto")) {
            launch(WaterPhotoGuide(this))
            return true
        }
        // Also needs a non-empty remote URL; the seen key stops it from repeating.
        if (LocationInfoCollection.get(homeId).isRussia && Localizer.isRussianLanguage() &&
            YoModel.remoteConfig.getString("sber_publish_url") != "" &&
            !GeneralOptions.wasFeatureSeen("sberPublish")) {
            launch(SberPublishGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode <= 1344 && YoModel.store == Store.RUSTORE &&
            !GeneralOptions.isRuSubscriptionOffered) {
            launch(RuStoreSubscriptionGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1078 && !GeneralOptions.wasOpenAnyLandscapeSeen) {
            launch(OpenAnyLandscapeGuide(this))
            return true
        }
        // The consent form is shown directly rather than as a guide, and the method still returns
        // false. The cast throws if the controller is another type.
        if (YoModel.remoteConfig.getBoolean("support_gdpr")) {
            val gdprController = YoModel.ad.gdprController
            if (gdprController != null && gdprController.isConsentRequired()) {
                (gdprController as AndroidGdprController).showConsentForm(mainFragment)
            }
        }
        return false
    }

    override fun showCustomGuide(): Boolean {
        // The ocean promo has first priority among the custom guides.
        if (showOceanUpdatePromo()) {
            return true
        }
        // Daylight at the home location right now only gates the photo-landscape offer below.
        val daylight = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).isDaylight(TimeFormat.now())
        if (!GeneralOptions.wasPhotoLandscapeMade && YoModel.isAuthorLandscapesSupported) {
            val photoCount = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
            // A next-offer count of -1 disables the offer. Otherwise, for example, a stored count
            // of 5 is met once activitySessionCount reaches 5, but only in daylight.
            if (photoCount != -1L && GeneralSettings.activitySessionCount >= photoCount &&
                daylight) {
                launch(PhotoLandscapeGuide(this))
                return true
            }
        }
        val isBackgroundLocationNeeded = BackgroundLocationGuide.shouldShowGuide(mainFragment.activity)
        if (isBackgroundLocationNeeded) {
            launch(BackgroundLocationGuide(this))
            return true
        }
        val context = mainFragment.requireContext()
        val isAlarmGuideNeeded = AlarmClockGuide.shouldShowGuide(context)
        if (isAlarmGuideNeeded && YoModel.isAlarmClockSupported) {
            launch(AlarmClockGuide(this))
            return true
        }
        val temperatureNotificationMissingCount = GeneralOptions.getNextOfferLaunchCount(
            "temperatureNotificationMissing")
        if (TemperatureNotificationGuide.isNotificationGuideAvailable() &&
            temperatureNotificationMissingCount != -1L &&
            GeneralSettings.activitySessionCount >= temperatureNotificationMissingCount) {
            launch(TemperatureNotificationGuide(this))
            return true
        }
        // The exact-alarm guide needs the permission to be missing and at least one enabled alarm;
        // the loop stops at the first enabled one.
        if (YoModel.isAlarmClockSupported && !AlarmPermissionUtils.hasPermission(mainFragment.requireContext())) {
            var hasAlarm = false
            val alarms = AlarmInfo.getAlarms(mainFragment.requireContext().contentResolver, null, null)
            for (alarm in alarms) {
                if (alarm.enabled) {
                    hasAlarm = true
                    break
                }
            }
            if (hasAlarm) {
                val guide = ExactAlarmGuide(this)
                guide.launchOnStart = true
                launch(guide)
                return true
            }
        }
        val snoozeGuide = SnoozeGuide.isNeeded(mainFragment.requireContext())
        if (snoozeGuide) {
            launch(SnoozeGuide(this))
            return true
        }
        // The update guide needs update info to be present on the fragment as well as an update to
        // be needed.
        if (mainFragment.appUpdateInfo != null && AppUpdateGuide.isUpdateNeeded()) {
            launch(AppUpdateGuide(this))
            return true
        }
        return false
    }

    override fun onFirstGuideEnded() {
        // The runtime notification permission exists from Android 13, so older systems skip
        // straight to the inspector or landscape step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            !DisplayUtils2.areNotificationsEnabled(AppContext.context) &&
            !GeneralOptions.isNotificationPermissionRequested) {
            val guide = NotificationPermissionGuide(this)
            // The listener is attached before launch, so the guide's finish carries the sequence
            // on.
            guide.finishedEvent.add(stepListener)
            launch(guide)
        } else {
            showInspectorOrLandscapeStep()
        }
    }

    /**
     * Like onFirstGuideEnded, but this one also requires that notifications are
     * available in the model. It reports whether a guide was launched.
     */
    override fun shouldShowFallback(): Boolean {
        val shouldShowNotificationGuide = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            YoModel.areNotificationsAvailable &&
            !DisplayUtils2.areNotificationsEnabled(AppContext.context) &&
            !GeneralOptions.isNotificationPermissionRequested
        // Same listener wiring as onFirstGuideEnded, so finishing continues to the inspector or
        // landscape step.
        if (shouldShowNotificationGuide) {
            val guide = NotificationPermissionGuide(this)
            guide.finishedEvent.add(stepListener)
            launch(guide)
            return true
        }
        return false
    }

    override fun onAllGuidesDone() {
        val currentGuide = currentGuide
        // Keeps the home tutorial from being relaunched over itself when it is already the current
        // guide.
        if (currentGuide !is HomeTutorialGuide) {
            val guide = HomeTutorialGuide(this)
            guide.progress = 1
            guide.launchOnStart = true
            launch(guide)
        }
    }

    fun showOpenAlert(title: String, message: String, landscapeId: String) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton(Localizer.localize("Open")) { di, i -> applyStepChoice(this, landscapeId, di, i) }
        builder.create().show()
    }

    companion object {
        private fun applyStepChoice(controller: StartupGuideController, s1: String, di: DialogInterface, i: Int) {
            // The chosen landscape id is applied to the location; the dialog arguments are not
            // read.
            controller.mainFragment.win.setLandscapeForLocation(s1, false)
        }

        private fun onRateClicked(controller: StartupGuideController, di: DialogInterface, i: Int) {
            val activity = controller.mainFragment.requireActivity()
            YoModelHelper.openStoreRatePage(activity)
        }
    }

    /**
     * An inner class so it can call the controller's private warning method. It finishes right
     * after showing the alert, so the alert stays up on its own while the sequence moves on.
     */
    private inner class ExternalStorageAlertGuide(host: StartupGuideController) : AbstractGuide(host) {
        override fun onLaunch() {
            showExternalStorageWarning()
            finish()
        }
    }
}
