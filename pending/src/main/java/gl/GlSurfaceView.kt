package gl

import app.landscape.organizer2.BaseHostController
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main window's GL surface, on the window's context. Nothing is loaded here when the surface
 * is created: the window's preload task listens to onSurfaceCreated and builds the landscape view.
 */
class GlSurfaceView(awin: BaseHostController) : YoGLSurfaceView(awin.context) {
    override fun doGlSurfaceCreated() {
    }
}
