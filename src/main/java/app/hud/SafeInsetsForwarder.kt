/*
 * Passes each safe-insets change value unchanged to the screen's onSafeInsetsChange.
 */
package app.hud

private class SafeInsetsForwarder(private val landscape: HudScreen) : (Any?) -> Unit {
  override fun invoke(p1: Any?) {
    landscape.onSafeInsetsChange(p1)
  }
}
