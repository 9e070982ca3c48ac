package uikit

/**
 * A row of a property list: its id, its title and the value shown under it.
 */
class PropertyItem(val id: String, val title: String) {
    var summary: String? = null
}
