/*
 * Base for steps that work on the HUD landscape: it reaches the screen, landscape and landscape
 * nest through host's window, and maps BaseStep's start and stop onto onEnter and onLeave, both
 * posted to the main thread.
 */
package setup.wizard

import app.hud.HudScreen as ViewportCanvasHudScreen
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.thread.GlThreadController as MainThreadImpl
import yo.lib.mp.gl.landscape.core.Landscape as LandscapeView
import yo.lib.mp.gl.landscape.core.LandscapeContainer as LandscapeViewPanel

abstract class LandscapeStep(val title: String): BaseStep() {
    val mainThread: MainThreadImpl
        get() = host.window.getMainThread()

    val screen: ViewportCanvasHudScreen
        get() = host.window.getHud().getScreen()

    val baseLayer: ColorQuad
        get() = screen.glassView

    protected val landscapeView: LandscapeView
        get() = screen.landscape

    protected val panel: LandscapeViewPanel
        get() = screen.landscapeNest

    /**
     * Runs onLayout synchronously; callers must already be on the main thread, as checked by
     * assertThread.
     */
    fun requestUpdate() {
        mainThread.assertThread()
        onLayout()
    }

    @JvmName("requireTitle")
    fun getTitle(): String = title

    fun requestRefresh() {
        mainThread.assertThread()
        requestUpdate()
    }

    private fun doLeave() {
        onLeave()
    }

    private fun doEnter() {
        onEnter()
    }

    override fun onStop() {
        mainThread.post { doLeave() }
    }

    override fun onStart() {
        mainThread.post { doEnter() }
    }

    protected open fun onLeave() {
    }

    protected open fun onEnter() {
    }

    protected open fun onLayout() {
    }
}
