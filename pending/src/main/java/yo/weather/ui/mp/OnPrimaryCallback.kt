package yo.weather.ui.mp

import dialog.DeleteDialogRequest

/**
 * Adapts the request's optional primary action to a plain callback; does nothing when onPrimary is
 * null.
 */
internal class OnPrimaryCallback(private val request: DeleteDialogRequest) : () -> Unit {
    override fun invoke() {
        request.onPrimary?.invoke()
    }

}
