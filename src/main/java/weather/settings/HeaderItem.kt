/*
 * List header row holding a title, an empty subtitle and a collapsed flag.
 */
package weather.settings

class HeaderItem(title: String, tag: String) : ListItem(ItemType.TYPE_HEADER, tag) {
    var subtitle: String
    var expanded = false

    init {
        setTitle(title)
        subtitle = ""
    }
}
