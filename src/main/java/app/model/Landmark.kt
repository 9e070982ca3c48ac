/*
 * Item with a title only settable inside this class, an optional summary and a visibility flag;
 * toString appends title and summary.
 */
package app.model

open class Landmark(
    id: String,
    title: String,
) : Item(id) {
    var title = title
        private set
    var summary: String? = null
    var isVisible = true

    override fun toString(): String {
        return super.toString() + ", title=" + title + ", summary=" + summary
    }
}
