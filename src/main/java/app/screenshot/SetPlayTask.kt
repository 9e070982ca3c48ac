/*
 * Copies the manager's isPlaying flag onto the landscape context timer, reading both values at the
 * moment the task is invoked.
 */
package app.screenshot

internal class SetPlayTask(private val manager: ScreenshotManager) : () -> Unit {
    override operator fun invoke() {
        val player = manager.win.glView.controller.landscapeContext.timer
        player.setPlay(manager.isPlaying)
    }
}
