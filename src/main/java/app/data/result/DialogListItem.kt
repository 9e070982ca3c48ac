package app.data.result

/**
 * Plain mutable holder, with both fields set from the constructor.
 */
class DialogListItem(
    code: Int,
    title: String
) {
    var code: Int
    var title: String

    /** The item's code, as the choice dialogs name it. */
    val id: Int
        get() = code

    init {
        this.code = code
        this.title = title
    }
}
