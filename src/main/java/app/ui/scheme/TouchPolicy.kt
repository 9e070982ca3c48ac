package app.ui.scheme

/**
 * Whether a tap on the landscape stops there (consumed) or goes on to the views under the GL view.
 */
class TouchPolicy {
    var tapConsumed = false

    fun isTapConsumed(): Boolean = tapConsumed
}
