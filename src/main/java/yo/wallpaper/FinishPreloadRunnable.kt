package yo.wallpaper

import app.common.Task2

class FinishPreloadRunnable(private val renderThread: RenderThread): Task2 {

    /**
     * Finishes the preload once the location has been selected.
     */
    override fun run() {
        // This runs after an asynchronous location select, so the engine may already be destroyed.
        if (renderThread.engine.isDestroyed) {
            return
        }

        renderThread.finishLandscapePreload()
    }

}
