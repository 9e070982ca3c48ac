/*
 * Announces moving water on photos through a new-feature dialog. OK opens a fixed landscape. Skip
 * finishes the guide only while the dialog is shown. Close marks waterOnPhoto as seen and logs an
 * event only when the dialog is checked.
 */
package app.guide

import app.locale.Localizer
import app.diagnostics.Analytics2
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class WaterPhotoGuide(host: StartupGuideController) : NewFeatureDialogController(host) {
    init {
        dialog.title = Localizer.translate("Water on photos is moving now!")
        dialog.summary = Localizer.translate("The waves reflect the actual wind speed")
        dialog.buttonText = Localizer.translate("Try")
        dialog.imageResId = R.drawable.venice_water
    }

    override fun onSkipClicked() {
        if (!super.isShown) return
        finish()
    }

    override fun onCloseClicked() {
        if (!super.dialog.isChecked) return
        GeneralOptions.markFeatureSeen("waterOnPhoto")
        Analytics2.logEvent("water_on_photo_seen", null)
    }

    override fun onOkClicked() {
        // openLandscape is posted to the GL thread controller instead of being called directly
        // from the click handler.
        host.app.glThreadController.post {
            host.app.openLandscape("http://landscape.skyapp.example/l/2544", false)
        }
    }
}
