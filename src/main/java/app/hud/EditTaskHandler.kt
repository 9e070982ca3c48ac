/*
 * When invoked, updates the landscape view obtained from the screen's landscape manager.
 */
package app.hud

internal class EditTaskHandler(private val landscape: HudScreen) : () -> Unit {
  override fun invoke() {
    val landscapeView = landscape.landscapeManager.getLandscapeView()
    landscapeView.update()
  }
}
