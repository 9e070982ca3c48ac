package app

import app.hud.HudScreen
import app.ui.scheme.BaseLandscapeView
import observable.LandscapeContext
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The window's landscape on the HUD screen: the container that shows it, with the container's
 * context, the landscape now in it and that landscape's view and info.
 */
class WindowLandscape(val view: BaseLandscapeView, val container: LandscapeContainer, val renderer: MpPixiRenderer) {
    val landscapeHolder: LandscapeContainer
        get() = container

    val landscapeContext: LandscapeContext
        get() = container.context

    val model: LandscapeContext
        get() = container.context

    val landscape: Landscape
        get() = container.getLandscape()

    val viewController: LandscapeView
        get() = landscape.view

    val viewInfo: LandscapeInfo
        get() = landscape.requireInfo()

    fun getLandscapeContainer(): LandscapeContainer = container

    /** The HUD screen the landscape shows on. */
    val screen: HudScreen
        get() = view.screen

    /**
     * Opens a landscape: the task runs behind the wait screen; immediate shows the screen at once.
     */
    fun openLandscape(task: OpenLandscapeTask, immediate: Boolean) {
        load(task, immediate)
    }

    /**
     * Runs a landscape load (an import, an open) behind the wait screen.
     */
    fun load(task: Task, immediate: Boolean) {
        view.waitScreenController.startTask(task, immediate)
    }

    /** Dispatched when the alarm shown with the landscape is clicked; the window opens the alarm list. */
    val onAlarmClick = Signal<Any?>()

    /** Told (landscape id, trial expired) when a trial landscape's trial is to be shown; the window opens its guide. */
    var trialNotifier: ((String, Boolean) -> Unit)? = null
        private set

    fun setTrialNotifier(notifier: (String, Boolean) -> Unit) {
        trialNotifier = notifier
    }

    /**
     * Shows the landscape that the preload loaded.
     */
    fun applyPreloadResult(landscape: Landscape) {
        container.setLandscape(landscape)
    }

    /**
     * Holds nothing of its own: the container goes with the screen's children.
     */
    fun dispose() {
        onAlarmClick.clear2()
        trialNotifier = null
    }
}
