/*
 * Hosts a landscape view on a GL surface. Touch events from the surface are forwarded as view
 * events, and the renderer is taken from the surface. onStop disposes the wait screen only if the
 * GL renderer was initialized, then detaches the touch handler and disposes the surface.
 */
package touch

import app.hud.HudScreen
import app.landscape.organizer2.BaseHostController
import app.ui.scheme.BaseLandscapeView
import gl.GlSurfaceView
import app.renderer.GlRenderer
import app.AppStartupTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent

class GlWindowController(awin: BaseHostController,
                         rawGlSurfaceView: GlSurfaceView,
                         clientItem: String) : BaseLandscapeView(awin, clientItem) {

    val glSurfaceView = rawGlSurfaceView

    init {
        glSurfaceView.onTouch.add(this::onTouch)
    }

    private fun onTouch(e: PixiEvent) {
        dispatchEvent(e)
    }

    override fun onStop() {
        // The wait screen is disposed only after the renderer has been initialized. Otherwise that
        // step is skipped.
        if (androidRenderer.isInitialized()) {
            waitScreenController.dispose()

        }
        glSurfaceView.onTouch.remove(this::onTouch)
        // The handler is removed before the surface is disposed, so no further touches reach this
        // view.
        glSurfaceView.dispose()
    }

    override val renderer: MpPixiRenderer
        get() = glSurfaceView.renderer

    override fun onPreload(preloadTask: AppStartupTask?) {
    }

    val androidRenderer: GlRenderer
        get() {
            // This cast throws if the surface's renderer is not a GlRenderer.
            return renderer as GlRenderer
        }


    /**
     * This exposes the base view's screen under a HudScreen type.
     */
    val hudScreen: HudScreen
        get() {
            return screen
        }
}
