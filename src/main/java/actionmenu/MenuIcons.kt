package actionmenu

import dialog.DialogFactory

/**
 * The icons of the landscape actions in menus: the same as in the action dialogs.
 */
object MenuIcons {
    fun iconFor(actionId: Int): Int = DialogFactory.actionToResource(actionId)
}
