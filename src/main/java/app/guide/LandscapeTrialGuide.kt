/*
 * Drives the dialogs for a landscape on trial; startFlow picks one from the landscape's trial
 * state. It shows a trial-over offer when no trial days remain, an unlocked notice for a rewarded
 * trial, and a trial offer otherwise. The trial-over dialog can restart the trial through a
 * reward, let the user pick another landscape in a native window, or fall back to
 * migrateToVillage. migrateToVillage moves the main location and geolocation off this landscape.
 * Every path reads the landscape from LandscapeInfoCollection by landscapeId and throws if it is
 * absent.
 */
package app.guide

import app.debug.MainFragment
import ads.LandscapeTrialHelper
import android.app.AlertDialog
import app.host.YoHost
import app.landscape.organizer2.BaseHostController
import app.dialogs.PaidFeatureDialog
import app.common.App
import app.common.Log2
import app.locale.Localizer
import rs.lib.mp.event.EventListener
import tutorial.GuideBase
import app.diagnostics.CrashReporter
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.geo.GeoLocationInfo

class LandscapeTrialGuide(host: StartupGuideController, private val landscapeId: String) : GuideBase(host) {
    @JvmField
    var trialCompleted = false

    /**
     * Clears the trial fields when no days are left. It then swaps landscapeId for a fixed
     * fallback id wherever the main location's city info or the geolocation info still points at
     * it. Each changed object is applied before the location manager itself is applied.
     */
    private fun migrateToVillage() {
        val landscape = LandscapeInfoCollection.getOrNull(landscapeId)!!
        if (landscape.trialDaysCounter == 0) {
            landscape.trialTimestamp = 0L
            landscape.isRewardedTrial = false
        }
        val manager: LocationManager = YoHost.instance.model.locationManager
        val locationModel = app.location.getModel()
        val info = checkNotNull(locationModel.mainInfo)
        val cityInfo = info.resolveCityInfo()
        if (cityInfo.landscapeId == landscapeId) {
            cityInfo.landscapeId = "com.yowindow.village"
            cityInfo.apply()
            // Flags the whole delta of the location info before apply(), not only the city part.
            info.requestDelta().all = true
            info.apply()
        }
        val geoLocationInfo: GeoLocationInfo = manager.geoLocationInfo
        if (geoLocationInfo.landscape == landscapeId) {
            geoLocationInfo.landscape = "com.yowindow.village"
            geoLocationInfo.apply()
        }
        manager.apply()
    }

    private fun showTrialOverDialog() {
        val landscape: LandscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val mainFragment = (app as BaseHostController).fragment as MainFragment
        val paidDialog = PaidFeatureDialog(mainFragment, Localizer.translate("Landscape trial period is over"), null, 1)
        paidDialog.rewardEnabled = true
        paidDialog.addButtonText = Localizer.translate("Unlock landscape")
        paidDialog.showRewardedVideo()
        paidDialog.rewardText = Localizer.rewardedTrialText(3)
        // States 6, 2 and 5 lead to migrateToVillage. Any other state applies the trial, passing
        // whether the reward was loaded or shown, then restamps trialTimestamp with the current
        // time and shows the unlocked dialog.
        paidDialog.onFinishCallback = { result ->
            if (result.state != 6 && result.state != 2 && result.state != 5) {
                LandscapeTrialHelper.applyTrial(landscape, result.isLoadedOrShown)
                landscape.trialTimestamp = App.currentTimeMillis()
                landscape.apply()
                showUnlockedDialog()
            } else {
                migrateToVillage()
            }
        }
        paidDialog.purchaseEnabled = false
        // With autoDismiss off, the dialog stays open after a button press, so the not-now path
        // can hide it and show it again.
        paidDialog.autoDismiss = false
        paidDialog.notNowVisible = true
        paidDialog.notNowText = Localizer.translate("Select a landscape")
        // The dialog is hidden while the native landscape window is open. Closing the window
        // without a selection shows the dialog again. A selection clears the trial fields if no
        // days remain, then dismisses it.
        paidDialog.notNowCallback = {
            paidDialog.dialog.hide()
            Log2.log("notifyTrialIsOver(), before native-window open")
            mainFragment.refreshEditLandscape()
            mainFragment.win.openPritaVan { result ->
                if (result.selectedLandscapeId == null) {
                    paidDialog.dialog.show()
                }
                else {
                    if (landscape.trialDaysCounter == 0) {
                        landscape.trialTimestamp = 0L
                        landscape.isRewardedTrial = false
                    }
                    paidDialog.dialog.dismiss()
                }
                mainFragment.onAfterNativePopupClosed()
            }
        }
        // onDismissAction runs migrateToVillage, so the landscape is moved off this trial whenever
        // the dialog is dismissed.
        paidDialog.onDismissAction = Runnable { migrateToVillage() }
        paidDialog.show { }
    }

    /**
     * If the manifest is missing, the exception is only reported and the alert still shows, with
     * "?" as the name. The guide finishes when the alert is dismissed, if it is still active.
     */
    private fun showUnlockedDialog() {
        val landscape: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)!!
        val name: String
        if (landscape.hasManifest) {
            val title = checkNotNull(landscape.manifest.name)
            name = Localizer.translate(title)
        }
        else {
            CrashReporter.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            name = "?"
        }
        val hostController = app as BaseHostController
        val builder = AlertDialog.Builder(hostController.context)
        builder.setTitle(Localizer.format("Landscape \"{0}\" unlocked.", name))
        builder.setMessage(Localizer.trialDaysText(3))
        val dialog = builder.create()
        dialog.setOnDismissListener {
            if (active) finish()
        }
        dialog.show()
    }

    /**
     * Offers the trial with the landscape's image and remaining trial days. A missing manifest
     * gives the name "?" and image id -1 instead of aborting.
     */
    private fun showTrialDialog() {
        val landscape: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)!!
        val name: String
        val drawableId: Int
        if (landscape.hasManifest) {
            val title = checkNotNull(landscape.manifest.name)
            name = Localizer.translate(title)
            drawableId = landscape.manifest.drawableId
        }
        else {
            CrashReporter.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            name = "?"
            drawableId = -1
        }
        val message = Localizer.format("\"{0}\" landscape is a part of Full Version.", name) + " " + Localizer.translate("However, you can try it now.")
        val mainFragment = (host.app as BaseHostController).fragment as MainFragment
        val paidDialog = PaidFeatureDialog(mainFragment, name, message, 1)
        paidDialog.addButtonText = Localizer.translate("Unlock landscape")
        paidDialog.fullDescription = Localizer.translate("All the landscapes available in Full Version of YoWindow")
        paidDialog.notNowVisible = false
        paidDialog.imageResId = drawableId
        paidDialog.trialDaysLeft = landscape.trialDaysCounter
        paidDialog.show { }
        // Any event from the paid dialog ends the guide; the !active check keeps finish() to a
        // single call.
        paidDialog.events.add(object : EventListener<Any> {
            override fun onEvent(value: Any) {
                if (!active) return
                finish()
            }
        })
    }

    /**
     * The checks run in order, so zero days left wins over isRewardedTrial. For example, counter 0
     * gives the trial-over dialog, counter 2 with a rewarded trial gives the unlocked notice, and
     * counter 2 otherwise gives the trial offer.
     */
    override fun startFlow() {
        val landscape: LandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)!!
        if (landscape.trialDaysCounter == 0) {
            showTrialOverDialog()
            return
        }
        if (landscape.isRewardedTrial) {
            showUnlockedDialog()
            return
        }
        showTrialDialog()
    }
}
