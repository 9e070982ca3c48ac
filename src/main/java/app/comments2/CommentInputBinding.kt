/*
 * Looks up each child view of the comment input on the given root by id every time a property is
 * read, with no caching. The !! makes a missing id throw instead of yielding null.
 */
package app.comments2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.app.R
import yo.lib.mp.ui.view.EditTextWithBackListener

/**
 * Holds only the root; every getter searches it again, so the same instance sees views as they are
 * now.
 */
internal class CommentInputBinding(private val root: ViewGroup) {
    companion object {
    }

    val button: View
        get() = root.findViewById(R.id.button)!!

    val divider: View
        get() = root.findViewById(R.id.divider)!!

    val editText: EditTextWithBackListener
        get() = root.findViewById(R.id.edit)!!

    val editBackground: View
        get() = root.findViewById(R.id.edit_background)!!

    val editControl: View
        get() = root.findViewById(R.id.edit_control)!!

    val progress: View
        get() = root.findViewById(R.id.progress)!!

    val to: TextView
        get() = root.findViewById(R.id.to)!!
}
