package ui

import app.data.result.DialogListItem

/**
 * A yes/no question that a view model asks its screen to show: Yes runs onPositive, No runs
 * onNegative, cancelling the dialog runs onCancel. A request made with visible = false stands for
 * "no dialog shown". With items set it is a list to choose from: selectedIndex is the checked row,
 * pending is true while the choice is open, applied once a choice was taken.
 */
open class DeleteDialogRequest(@JvmField var visible: Boolean = true) {
    @JvmField
    var message: String? = null

    @JvmField
    var items: Array<DialogListItem>? = null

    /** Whether the dialog is shown: visible, under the view models' name. */
    var enabled: Boolean
        get() = visible
        set(value) {
            visible = value
        }

    var selectedIndex = 0
    var pending = false
    var applied = false
    var onPositive: (() -> Unit)? = null
    var onNegative: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /** What agreeing runs. */
    val action: (() -> Unit)?
        get() = onPositive
}
