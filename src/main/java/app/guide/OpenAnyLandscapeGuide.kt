/*
 * Fills the inherited new-feature dialog with an offer to open any landscape for free. OK calls
 * openPritaVan on the main fragment's window. Skip finishes the guide only when dismissSkipped is
 * set. Closing records the offer, in options and analytics, only if the dialog was actually seen.
 */
package app.guide

import app.debug.MainFragment
import app.diagnostics.Analytics2
import app.landscape.organizer2.BaseHostController
import app.locale.Localizer
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class OpenAnyLandscapeGuide(host: StartupGuideController) : NewFeatureDialogController(host) {
    init {
        dialog.title = Localizer.localize("Open any landscape for free")
        dialog.description = null
        dialog.buttonText = Localizer.localize("Select a landscape")
        dialog.setImageRes(R.drawable.open_any_landscape)
    }

    override fun onOkClicked() {
        val main = (controller.win as BaseHostController).fragment as MainFragment
        main.win.openPritaVan()
    }

    override fun onSkipClicked() {
        if (!dismissSkipped) {
            return
        }
        finish()
    }

    override fun onCloseClicked() {
        val dialog = dialog
        if (!dialog.isSeen) {
            return
        }
        // showExtraGuide offers this guide only while this flag is false, so the offer is not
        // repeated.
        GeneralOptions.wasOpenAnyLandscapeSeen = true
        Analytics2.logEvent("open_any_landscape_offered", null)
    }
}
