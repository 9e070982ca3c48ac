package app.ui

import rs.lib.mp.pixi.PixiKeyEvent

/**
 * Keeps the focused control: the last control that requested focus and still holds the request.
 */
class UiFocusManager {
    private val requests = ArrayList<UiControl>()
    private var focusedControl: UiControl? = null

    fun requestFocus(control: UiControl, value: Boolean) {
        requests.remove(control)
        if (value) {
            requests.add(control)
            focusedControl = control
        } else if (focusedControl === control) {
            focusedControl = requests.lastOrNull()
        }
    }

    fun getFocusedControl(): UiControl? = focusedControl

    fun setFocusedControl(control: UiControl?) {
        focusedControl = control
    }

    /**
     * D-pad navigation for keys that no control took: left and up move the focus to the previous
     * control that requested it, right and down to the next. The Android key code is in the event's
     * modifiers and 0 in its key code marks a press, as the controls read them. True when the focus
     * moved.
     */
    fun handleKeyEvent(e: PixiKeyEvent): Boolean {
        if (e.getKeyCode() != 0 || requests.isEmpty()) return false
        val step = when (e.getModifiers()) {
            19, 21 -> -1
            20, 22 -> 1
            else -> return false
        }
        val i = requests.indexOf(focusedControl)
        focusedControl = requests[((if (i < 0) 0 else i + step) + requests.size) % requests.size]
        return true
    }
}
