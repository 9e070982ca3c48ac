/*
 * Calls the controller's reset and then its restart each time it is invoked.
 */
package tutorial

internal class ResetInspectorAction(private val controller: InspectorResetController) : () -> Unit {
    override operator fun invoke() {
        controller.reset()
        controller.restart()
    }

}
