/*
 * A callback that restarts the scene's animation model, and does nothing if the controller's
 * window is already destroyed.
 */
package app.landscape.organizer2

internal class RestartAnimatorAction(val controller: AwinDialogController) : () -> Unit {
    override fun invoke() {
        if (controller.getWindow().isDestroyed()) {
            return
        }
        controller.getAppContainer().getScene().getPelsaLix().model.restart()
    }
}
