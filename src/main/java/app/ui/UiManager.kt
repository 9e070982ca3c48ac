package app.ui

import rs.lib.mp.pixi.Stage

/**
 * The stage's UI manager (Stage.uiManager): the skin styles, the focus, and the controls waiting
 * for validation, which are validated together on the stage's thread. Disposed with the stage.
 */
class UiManager(val stage: Stage) {
    var skinStyles: SkinStyles? = null
        private set

    val focusManager = UiFocusManager()

    /**
     * The open popups, when the screen has any.
     */
    var popupController: PopupController? = null

    private val invalidControls = LinkedHashSet<UiControl>()

    private val validateCallback: () -> Unit = { validateControls() }

    fun applyStyles(styles: SkinStyles) {
        skinStyles = styles
    }

    fun requestValidation(control: UiControl) {
        if (!invalidControls.add(control) || invalidControls.size > 1) return
        stage.threadController.post(validateCallback)
    }

    private fun validateControls() {
        // A control that invalidates itself while it is validated waits for the next pass.
        val controls = invalidControls.toList()
        invalidControls.clear()
        controls.forEach { it.validate() }
    }

    fun dispose() {
        invalidControls.clear()
        skinStyles = null
    }
}
