/*
 * Runs as a no-argument task that dispatches a named action to one ScreenshotManager call.
 */
package app.screenshot

internal class ActionTask(
    private val action: String,
    private val manager: ScreenshotManager,
) : () -> Unit {
    override operator fun invoke() {
        // Matching is exact and case-sensitive, and an unknown action does nothing because the
        // when has no else branch.
        when (action) {
            "resetLandscapeContext" -> manager.resetModel()
            "pause" -> manager.togglePlay()
            "shotsProcess" -> manager.startLoop()
        }
    }
}
