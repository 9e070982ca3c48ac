package views

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

/** Small helpers for showing, hiding, inflating and waiting on the layout of views. */
object ViewUtils {

    /** Shows the view, or removes it from the layout (GONE). */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setVisibleOrGone(view: View, visible: Boolean) = setVisible(view, visible)

    @JvmStatic
    fun setVisibleShown(view: View, visible: Boolean) = setVisible(view, visible)

    /** Shows the view, or hides it while it keeps its place (INVISIBLE). */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun layoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = layoutInflater(view)

    @JvmStatic
    fun inflater(view: View): LayoutInflater = layoutInflater(view)

    /** Runs the action now if the view is laid out, else once after its next layout. */
    @JvmStatic
    fun runOnLayout(view: View, action: () -> Unit) {
        if (view.isLaidOut && !view.isLayoutRequested) {
            action()
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                action()
            }
        })
    }

    @JvmStatic
    fun runWhenLaidOut(view: View, action: () -> Unit) = runOnLayout(view, action)

    @JvmStatic
    fun doOnLayout(view: View, action: () -> Unit) = runOnLayout(view, action)

    /** Gives the text its plain or bold face. */
    @JvmStatic
    fun configureTextView(textView: TextView, bold: Boolean) {
        textView.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
