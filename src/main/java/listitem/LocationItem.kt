package listitem

/**
 * A row of the location properties list: its id, title and an optional summary.
 */
class LocationItem(val id: String, val title: String) {
    var summary: String? = null
}
