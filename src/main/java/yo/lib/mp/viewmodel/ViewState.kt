package yo.lib.mp.viewmodel

/** A button or line of a screen: its text, whether it can be used and whether it shows. */
class ViewState(var text: String, var enabled: Boolean = true, var visible: Boolean = true)
