package app.data.result

/**
 * A message to show as a toast: a dismissible one briefly, any other long (longDuration).
 */
class PermissionDialogResult(
    @JvmField var text: String,
    dismissible: Boolean
) {
    @JvmField
    var longDuration = !dismissible

    var message: String
        get() = text
        set(value) {
            text = value
        }

    var dismissible: Boolean
        get() = !longDuration
        set(value) {
            longDuration = !value
        }
}
