/*
 * Task that applies the engine's scrollOffset to the landscape controller, but only once the
 * engine has started.
 */
package yo.wallpaper

internal class WallpaperDurationTask(private val engine: Wallpaper.WallpaperEngine) : () -> Unit {
    override fun invoke() {
        if (!engine.isStarted) return
        engine.view.screen.landscapeController.setOffset(engine.scrollOffset)
    }
}
