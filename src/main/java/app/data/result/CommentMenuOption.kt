/*
 * A menu option pairing an integer code with a changeable title.
 */
package app.data.result

open class CommentMenuOption(var code: Int, title: String) {
    var title: String

    init {
        this.title = title
    }
}
