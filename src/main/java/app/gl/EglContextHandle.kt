package app.gl

import android.opengl.EGL14
import android.opengl.EGLContext

// Wraps an EGL context; isNoContext reports whether no EGL context is current on the calling thread
class EglContextHandle(private val native: EGLContext)  {
    /**
     * Queries EGL on every access and ignores the wrapped context, so the answer depends on the
     * calling thread.
     */
    val isNoContext: Boolean
        get() = EGL14.eglGetCurrentContext() == EGL14.EGL_NO_CONTEXT
}
