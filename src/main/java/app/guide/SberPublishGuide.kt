/*
 * Configures a new-feature dialog announcing a release for other devices and reacts to its
 * buttons. OK opens the remote-config URL when one is present, skip finishes the guide if it is
 * still active, and closing with dismissal allowed marks the feature seen and logs it.
 */
package app.guide

import app.diagnostics.Analytics2
import app.locale.Localizer
import app.state.Devices
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class SberPublishGuide(host: StartupGuideController) : NewFeatureDialogController(host) {
    override fun onOkClicked() {
        val url = publishUrl
        if (url != null) {
            Devices.openUrl(url)
        }
    }

    override fun onSkipClicked() {
        if (!isActive) return
        finish()
    }

    override fun onCloseClicked() {
        if (dialog.isDismissAllowed) {
            GeneralOptions.markFeatureSeen("sberPublish")
            Analytics2.logEvent("sber_publish_seen")
        }
    }

    init {
        dialog.title = "Сбер версия" // Sber Dialog title

        dialog.description = "Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы."

        dialog.buttonText = "OK"

        dialog.setImageRes(R.drawable.sber_gradient)
        dialog.setImageSource(
            "https://${YoModel.rootDomain}/img/forever/sber_publish",
            "ru"
        )
        // The button reads Open only when the remote config returns a non-null URL, which is also
        // the only case where onOkClicked has something to open.
        dialog.buttonText = Localizer.translate(
            if (publishUrl != null) "Open" else "OK"
        )
    }

    /**
     * Reads the remote config again on each access, so the init block and onOkClicked may see
     * different values.
     */
    val publishUrl: String?
        get() = YoModel.remoteConfig.getString("sber_publish_url")
}
