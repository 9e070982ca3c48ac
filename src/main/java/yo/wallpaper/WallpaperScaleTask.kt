/*
 * Task that sets the landscape offset to the given scale, then invalidates, applies and requests a
 * render of the screen.
 */
package yo.wallpaper

import app.common.DebugFlags

internal class WallpaperScaleTask(
    private val engine: Wallpaper.WallpaperEngine,
    private val scale: Float,
) : () -> Unit {
    override fun invoke() {
        // A destroyed engine or a missing surface throws only when DebugFlags.enabled is on;
        // otherwise the task silently does nothing.
        if (engine.isDestroyed) {
            if (DebugFlags.enabled) throw RuntimeException("isDestroyed=true")
            return
        }
        if (!engine.isSurfaceCreated) {
            if (DebugFlags.enabled) throw RuntimeException("view is not created")
            return
        }
        if (!engine.isInitialized) {
            return
        }

        // The offset is set before invalidate, apply and requestRender, so the render that is
        // requested follows the change.
        engine.view.screen.landscapeController.setOffset(scale)
        engine.view.screen.invalidate()
        engine.view.screen.apply()
        engine.glSurfaceView.requestRender()
    }
}
