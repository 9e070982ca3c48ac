/*
 * Keeps a label's text and enabled flag, plus a flag only setFlagged writes.
 */
package app.location2

class LabelState {
    var text = ""
    var isEnabled = false
    private var isFlagged = false

    fun setFlagged(flagged: Boolean) {
        isFlagged = flagged
    }
}
