package app.indicator

import app.ui.Button2
import app.ui.ControlWrapper

/**
 * A button placed in a panel's layout: the control takes the button's size and shows it.
 */
class ButtonIndicator(val button: Button2) : ControlWrapper(button) {
    override val displayName: String
        get() = "ButtonIndicator"
}
