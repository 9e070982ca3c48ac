package app.screenshot

internal class SetPlayTask(private val manager: ScreenshotManager) : () -> Unit {
    override operator fun invoke() {
        // Copies the manager's play flag onto the moment player.
        val player = manager.win.getController().getModel().getMomentModel().getPlayer()
        player.setPlay(manager.isPlaying)
    }
}
