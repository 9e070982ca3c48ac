package weather.settings

/**
 * A row of the weather settings lists: its kind, an optional tag and text, its title and
 * whether it is the selected row.
 */
open class ListItem(
    val type: ItemType,
    val tag: String? = null,
    var text: String? = null
) {
    private var _title: String? = null
    /** The title set, else the row's text (the add-station and error rows are made with text only). */
    val title: String?
        get() = _title ?: text
    @set:JvmName("setIsSelected")
    var isSelected = false

    fun setTitle(title: String?) {
        _title = title
    }

    override fun toString(): String {
        return "$type: $title"
    }
}
