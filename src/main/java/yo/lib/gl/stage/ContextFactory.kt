/*
 * Creates the EGL context for a GLSurfaceView. It asks for OpenGL ES 3 first and, if EGL then
 * reports an error, asks for OpenGL ES 2 with the same display and config.
 */
package yo.lib.gl.stage

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay

internal class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
        var context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE))
        // eglGetError reports the error of the most recent EGL call, so this check must directly
        // follow the first eglCreateContext.
        if (egl.eglGetError() != EGL10.EGL_SUCCESS) {
            // Fall back to GLES 2.0
            context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE))
        }
        return context
    }

    override fun destroyContext(egl: EGL10, display: EGLDisplay?, context: EGLContext?) {
        egl.eglDestroyContext(display, context)
    }
}
