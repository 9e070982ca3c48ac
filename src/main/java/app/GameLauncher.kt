/*
 * Runs one ViewTask game at a time inside a landscape view. startGame disables the screen's hud
 * and event box, adds the game and starts it. When the game finishes, gameListener re-enables them
 * and lets the game run exitAction, which removes and disposes it. busy and finishedSignal are
 * changed on App.backgroundThread, so listeners there see each start and end. startGame must be
 * called on the view's thread and tryExit on the background thread.
 */
package app

import app.common.App
import app.common.Log2
import app.ui.scheme.BaseLandscapeView
import app.view.task.ViewTask
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

open class GameLauncher(val view: BaseLandscapeView) {
    @JvmField
    var finishedSignal = Signal<Any?>()
    var game: ViewTask? = null
    var busy = false
    private val gameListener = EventListener<Any?> {
        val screen = this.view.screen
        screen.hud.setEnabled(true)
        screen.eventBox.setEnabled(true)
        // game is cleared only by exitAction, which runs after this point, so it is still set when
        // the finish event arrives.
        val game = this.game ?: throw IllegalStateException("Required value was null.")
        game.runWithCallback(this.exitAction)
        App.backgroundThread.post {
            this.busy = false
            this.finishedSignal.dispatch(null)
        }
    }

    private val exitAction: (() -> Unit) = {
        this.view.screen.removeGame()
        val game = this.game ?: throw IllegalStateException("Required value was null.")
        game.dispose()
        this.game = null
    }

    fun tryExit(): Boolean {
        App.backgroundThread.checkThread()
        if (!view.renderer.isReady()) {
            return false
        }
        view.threadController.post {
            if (view.isDisposing()) {
                return@post
            }
            game?.let { task ->
                if (!task.autoPlay) {
                    task.finish()
                }
            }
        }
        // Returns busy as seen on the background thread: it reports whether a game is running, not
        // whether the posted finish has happened yet.
        return busy
    }

    fun startGame(game: ViewTask) {
        view.threadController.checkThread()
        // busy is set later on the background thread, so the game check also blocks a second start
        // in that gap.
        if (this.game != null || busy) {
            Log2.logSevere("Game is not null")
            return
        }
        this.game = game
        val screen = view.screen
        screen.hud.setEnabled(false)
        screen.eventBox.setEnabled(false)
        screen.addGame(game)
        game.getFinishedEvent().addPersistentListener(gameListener)
        game.start()
        App.backgroundThread.post {
            busy = true
            finishedSignal.dispatch(null)
        }
    }
}
