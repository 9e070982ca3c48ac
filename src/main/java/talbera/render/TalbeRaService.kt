package talbera.render

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * A [WallpaperService] implementation based on [GLSurfaceView].
 */
abstract class TalbeRaService : WallpaperService() {
    /**
     * Creates an engine for GL wall paper rendering.
     */
    override fun onCreateEngine(): Engine = GlEngine()

    /**
     * Specialized [Engine] implementation using [GLSurfaceView]
     */
    @Suppress("MemberVisibilityCanBePrivate")
    open inner class GlEngine : Engine() {
        /**
         * Internal [GLSurfaceView] implementation that renders
         * the engine's contents.
         */
        lateinit var glSurfaceView: EngineGlView

        // Stays false until installRenderer runs, because GLSurfaceView onPause and onResume must
        // not be called before a renderer is set.
        private var rendererSet = false

        /** @see GLSurfaceView.setRenderer */
        protected fun installRenderer(renderer: GLSurfaceView.Renderer) {
            // setRenderer may be called once only per view, so this must run once per engine,
            // after onCreate has created the view.
            glSurfaceView.setRenderer(renderer)
            rendererSet = true
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // The view is built with the service as its Context, so glSurfaceView is not
            // initialized until onCreate and any earlier access throws.
            glSurfaceView = EngineGlView(this@TalbeRaService)
        }

        override fun onDestroy() {
            super.onDestroy()
            // The view is never attached to a window, so the detach path that stops the GL thread
            // has to be driven by hand here.
            glSurfaceView.detachView()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)

            // Visibility changes that arrive before a renderer is installed are dropped rather
            // than queued.
            if (!rendererSet)
                return

            if (visible) {
                // The GL thread is resumed before subclasses are told, so events they queue from
                // onResumed land on a running thread.
                glSurfaceView.onResume()
                onResumed()
            } else {
                glSurfaceView.onPause()
                onPaused()
            }
        }

        /** Called from [onVisibilityChanged] when the engine becomes visible. */
        protected open fun onResumed() {
        }

        /** Called from [onVisibilityChanged] when the engine becomes invisible. */
        protected open fun onPaused() {
        }

        /** @see GLSurfaceView.setEGLContextClientVersion */
        protected fun setEglVersion(version: Int) {
            // Must be called before installRenderer, because GLSurfaceView rejects this setting
            // once a renderer is set.
            glSurfaceView.setEGLContextClientVersion(version)
        }

        /** @see GLSurfaceView.setPreserveEGLContextOnPause */
        protected fun setPreserveContext(preserve: Boolean) {
            glSurfaceView.setPreserveEGLContextOnPause(preserve)
        }

        /**
         * The concrete internal [GLSurfaceView] implementation,
         * drawing to the engine's surface holder.
         */
        @SuppressLint("ViewConstructor")
        inner class EngineGlView(context: Context) : BaseGlSurfaceView(context) {
            /** Called from Engine.onDestroy(). */
            fun detachView() {
                // This calls the GLSurfaceView implementation directly, which ends the GL thread
                // and releases its EGL state.
                super.onDetachedFromWindow()
            }

            /**
             * GLSurfaceView draws into whatever holder this returns, so rendering goes to the
             * wallpaper surface and not to a window surface.
             */
            override fun getHolder(): SurfaceHolder = surfaceHolder
        }
    }
}
