/*
 * Presents a new-feature dialog announcing the free weather map, with its text and images filled
 * in at construction. OK launches a radar button guide on the landscape task. Skip finishes this
 * guide only while the dialog is shown. Close marks the feature as seen and logs an analytics
 * event only when the dialog's checkbox is checked.
 */
package app.guide

import tutorial.RadarButtonGuide
import app.diagnostics.Analytics2
import app.locale.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RadarGuide(host: StartupGuideController) : NewFeatureDialogController(host) {
    init {
        dialog.title = Localizer.translate("Weather map is free now")
        dialog.summary = Localizer.translate("See where rain and clouds are moving.") +
                " " + Localizer.translate("No limits!")
        dialog.buttonText = Localizer.translate("Next")
        dialog.imageResId = R.drawable.radar_preview
        dialog.setImage(
            "http://" + YoModel.rootDomain + "/img/forever/radar_preview",
            "ru"
        )
    }

    override fun onOkClicked() {
        val guide = RadarButtonGuide(app.landscapeTask)
        guide.launchOnStart = true
        app.landscapeTask.launch(guide)
    }

    override fun onSkipClicked() {
        if (!super.isShown) return
        finish()
    }

    override fun onCloseClicked() {
        if (!super.dialog.isChecked) return
        GeneralOptions.markFeatureSeen("unlimitedRadar")
        Analytics2.logEvent("unlimited_radar_seen", null)
    }
}
