package yo.weather.ui.mp

import dialog.DeleteDialogRequest

/**
 * Adapts the request's optional secondary action to a plain callback; does nothing when
 * onSecondary is null.
 */
internal class OnSecondaryCallback(private val request: DeleteDialogRequest) : () -> Unit {
    override fun invoke() {
        request.onSecondary?.invoke()
    }

}
