/*
 * Task that plays the landscape nest when paused is false and stops it when true, ignoring
 * destroyed engines.
 */
package yo.wallpaper

internal class WallpaperVisibilityTask(
    private val engine: Wallpaper.WallpaperEngine,
    private val paused: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (engine.isDestroyed) {
            return
        }
        engine.view.screen.landscapeController.nest.setPlay(!paused)
    }
}
