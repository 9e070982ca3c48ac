/*
 * Passes each window-mode change value unchanged to the screen's onWindowModeChange.
 */
package app.hud

private class WindowModeForwarder(private val landscape: HudScreen) : (Any?) -> Unit {
  override fun invoke(p1: Any?) {
    landscape.onWindowModeChange(p1)
  }
}
