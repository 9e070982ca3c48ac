/*
 * Keeps a stored HUD-hidden setting in step with the HUD controller's visibility while this panel
 * is on stage. Adding to stage subscribes one listener to stage changes and one to HUD changes on
 * the app thread, then applies the current state at once. Each event reads isHudVisible and posts
 * setHudVisible to the HUD controller's thread. Removal from stage unsubscribes both listeners.
 */
package app.hud

import app.common.App
import app.indicator.LandscapePanel
import app.ui.scheme.BaseLandscapeView
import rs.lib.mp.event.EventListener

class AppLandscapePanel(screen: HudScreen) : LandscapePanel(screen.landscapeNest) {
    private var rootView: BaseLandscapeView = screen.view
    override fun getStyleName(): String? = "AppLandscapePanel"

    /**
     * Starts true, so Settings2 is first written only once the controller reports the HUD as not
     * visible.
     */
    private var hudVisible: Boolean = true

    private val stageEventListener = EventListener<Any> { applyHudState() }
    private val hudEventListener = EventListener<Any> { applyHudState() }

    private fun setHudVisible(visible: Boolean) {
        // Repeated events with an unchanged value do not rewrite the setting.
        if (hudVisible == visible) return
        hudVisible = visible
        updateHudOptions()
    }

    private fun applyHudState() {
        // The value is read on the calling thread, and the posted task applies that snapshot.
        val hudFeatureAvailable = rootView.hudController.isHudVisible
        rootView.hudController.threadController.post {
            setHudVisible(hudFeatureAvailable)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        App.threadController.post {
            rootView.hudController.onStageChange.add(stageEventListener)
            rootView.hudController.onHudChange.add(hudEventListener)
            applyHudState()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        App.threadController.post {
            rootView.hudController.onStageChange.remove(stageEventListener)
            rootView.hudController.onHudChange.remove(hudEventListener)
        }
    }

    private fun updateHudOptions() {
        Settings2.setHudHidden(!hudVisible)
    }

}
