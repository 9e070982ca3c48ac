package yo.lib.mp.viewmodel

/** A switch row of a settings screen: which row (id), its text, whether it can be changed and is on. */
class CheckBoxViewState(val id: Int, var text: String, var enabled: Boolean = true, var checked: Boolean = false) {
    fun isChecked(): Boolean = checked
}
