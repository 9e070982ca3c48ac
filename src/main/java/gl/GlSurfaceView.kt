package gl

import android.content.Context
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The app's GL surface: the landscape stage drawn by a GlRenderer, added to the host's container
 * by the start-up preload, which waits for onSurfaceCreated.
 */
class GlSurfaceView(context: Context) : YoGLSurfaceView(context) {
    override fun doGlSurfaceCreated() {
    }
}
