package app.ui.scheme

import app.landscape.stage.LandscapeStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * The window's view of the landscape shown in a [BaseLandscapeView]: its container (the HUD screen's
 * landscape nest), the landscape controller and the counted pause controller (the view itself).
 */
class LandscapeViewHandle(private val view: BaseLandscapeView) {
    private val landscapeController = LandscapeController(this)

    fun getContainer(): LandscapeContainer = view.screen.landscapeNest

    fun getLandscapeController(): LandscapeController = landscapeController

    fun getPauseController(): BaseLandscapeView = view

    /** The stage the landscape is drawn on. */
    fun getStage(): LandscapeStage = view.stage

    /**
     * Every part of the shown landscape refreshes what it shows.
     */
    fun update() {
        getContainer().context.invalidateAll()
    }

    class LandscapeController(private val handle: LandscapeViewHandle) {
        fun getLandscape(): Landscape = handle.getContainer().getLandscape()

        /**
         * Plays the surprise of the given id (an id of the manifest's surprise menu) in the shown landscape: its track,
         * and its parts' special event of that name (the balloons' "fiesta").
         */
        fun startSurprise(name: String?) {
            if (name == null) return
            getLandscape().playTrack(name)
            getLandscape().handleCommand(name)
        }
    }
}
