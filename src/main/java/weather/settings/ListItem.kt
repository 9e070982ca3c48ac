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
    val title: String?
        get() = _title
    @set:JvmName("setIsSelected")
    var isSelected = false

    fun setTitle(title: String?) {
        _title = title
    }

    override fun toString(): String {
        return "$type: $title"
    }
}
