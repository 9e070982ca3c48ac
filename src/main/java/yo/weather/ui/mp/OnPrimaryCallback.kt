package yo.weather.ui.mp

import ui.DeleteDialogRequest

/**
 * Adapts the request's optional primary action to a plain callback; does nothing when onNegative is
 * null.
 */
internal class OnPrimaryCallback(private val request: DeleteDialogRequest) : () -> Unit {
    override fun invoke() {
        request.onNegative?.invoke()
    }

}
