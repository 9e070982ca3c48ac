/*
 * On invoke, refreshes the screen's content, but does nothing once the screen is disposed.
 */
package app.hud

internal class RefreshTaskHandler(private val landscape: HudScreen) : () -> Unit {
  override fun invoke() {
    if (landscape.isDisposed()) return

    landscape.getView().getContent().refresh()
  }
}
