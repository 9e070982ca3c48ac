/*
 * Opens the view's settings "more" menu; posted by the more button.
 */
package app.hud

internal class AppPhoneScreenHudTask(private val screen: AppPhoneScreen) : () -> Unit {
    override fun invoke() {
        screen.view.settings.openMore()
    }
}
