/*
 * Task whose invoke calls the manager's advanceLocale and does nothing else.
 */
package app.screenshot

internal class ScreenshotRefreshTask(private val manager: ScreenshotManager) : () -> Unit {
    override operator fun invoke() {
        manager.advanceLocale()
    }
}
