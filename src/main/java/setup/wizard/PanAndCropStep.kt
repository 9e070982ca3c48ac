/*
 * Step that switches the landscape panel to manifest mode with transforms off and shows an
 * arrange-and-zoom hint; leaving hides the hint, restores info mode with transforms on and
 * restarts the host timer.
 */
package setup.wizard

import app.common.App
import app.locale.Localizer

class PanAndCropStep: LandscapeStep(
    Localizer.translate("Pan and Crop")
) {
    override fun onLeave() {
        host.messageLabel.setVisible(false)
        panel.setTransformEnabled(true)
        panel.setMode("info")
        App.getThreadController().post {
            host.getTimer().start()
        }
    }

    override fun onEnter() {
        host.messageLabel.setVisible(true)
        host.messageLabel.getTextField().setText("""
        ${Localizer.translate("Arrange the landscape on the screen")}
        ${Localizer.translate("Zoom with your fingers")}
        """.trimIndent())
        panel.setTransformEnabled(false)
        panel.setMode("manifest")
    }

    override fun onLayout() {
    }
}
