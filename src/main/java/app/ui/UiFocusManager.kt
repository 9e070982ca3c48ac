package app.ui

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
}
