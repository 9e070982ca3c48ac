package ui

/**
 * A yes/no question that a view model asks its screen to show: Yes runs onPositive, No runs
 * onNegative, cancelling the dialog runs onCancel. A request made with enabled = false stands for
 * "no dialog shown".
 */
class DeleteDialogRequest(var enabled: Boolean = true) {
    var message: String? = null
    var onPositive: (() -> Unit)? = null
    var onNegative: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
}
