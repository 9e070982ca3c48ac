package yo.weather.ui.mp

import ui.DeleteDialogRequest

/**
 * Adapts the request's optional secondary action to a plain callback; does nothing when
 * onCancel is null.
 */
internal class OnSecondaryCallback(private val request: DeleteDialogRequest) : () -> Unit {
    override fun invoke() {
        request.onCancel?.invoke()
    }

}
