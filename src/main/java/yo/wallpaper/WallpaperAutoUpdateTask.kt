/*
 * Task that copies the engine's isAutoUpdate flag onto the location's current weather, skipping
 * uninitialized or destroyed engines.
 */
package yo.wallpaper

internal class WallpaperAutoUpdateTask (
    private val engine: Wallpaper.WallpaperEngine,
) : () -> Unit {
    override fun invoke() {
        if (!engine.isInitialized) return
        if (engine.isDestroyed) {
            return
        }
        engine.glModel.location.weather.current.setAutoUpdate(engine.isAutoUpdate)
    }
}
