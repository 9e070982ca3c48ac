package overlay

/**
 * An overlay shown above the main window. MainFragment only keeps one (none is made today) and
 * disposes it with its view.
 */
class OverlayController {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
