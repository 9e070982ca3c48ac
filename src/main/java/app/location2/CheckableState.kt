/*
 * Holds a checkable item's checked and visible flags, both false at first, and its text, which
 * defaults to "?"; createHidden returns an instance left invisible.
 */
package app.location2

class CheckableState {
    private var checked = false
    private var visible = false
    var text: String = "?"

    val isChecked: Boolean
        get() = checked

    val isVisible: Boolean
        get() = visible

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /**
     * Reports only the two flags, not the text.
     */
    override fun toString(): String {
        return "visible=$visible, checked=$checked"
    }

    companion object {
        fun createHidden(): CheckableState {
            val result = CheckableState()
            result.setVisible(false)
            return result
        }
    }
}
