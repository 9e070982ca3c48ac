package actionmode

/**
 * Told when an action of the selection mode's bar is chosen (by its action id) and when the bar
 * is closed.
 */
interface ActionModelStatUiListener {
    fun onItemClick(index: Int)

    fun onStop()
}
