package header

import app.hud.HudScreen

/**
 * A notice over the HUD screen's landscape: [setText], then [show]; it fades as the screen's
 * messages do. [iconName] names an icon put before the text, if any.
 */
class HeaderPanel(private val screen: HudScreen, private val iconName: String?) {
    private var text = ""

    fun setText(value: String) {
        text = value
    }

    fun show() {
        screen.showMessage(if (iconName == null) text else "$iconName $text")
    }
}
