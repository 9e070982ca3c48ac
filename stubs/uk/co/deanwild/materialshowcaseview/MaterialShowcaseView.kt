// Stand-in for the MaterialShowcaseView library (not served by a registry here): a full-window
// overlay in the mask colour with the content text, laid over an activity by show() and taken off
// by hide() or a touch. The target is not cut out of the mask; a touch within the target's bounds
// (grown by the shape padding) goes through to it when the target is touchable.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class MaterialShowcaseView(context: Context) : FrameLayout(context) {
    private var target: View? = null
    private var listener: IShowcaseListener? = null
    private var dismissOnTouch = false
    private var dismissOnTargetTouch = false
    private var targetTouchable = false
    private var shapePadding = 0
    private val contentView = TextView(context)

    var isShowing = false
        private set

    init {
        contentView.setTextColor(Color.WHITE)
        addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Lays the showcase over the activity's window; false when it is showing already.
     */
    fun show(activity: Activity): Boolean {
        if (isShowing) return false
        val root = activity.window.decorView as ViewGroup
        root.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isShowing = true
        listener?.onShowcaseDisplayed(this)
        return true
    }

    fun hide() {
        if (!isShowing) return
        (parent as? ViewGroup)?.removeView(this)
        isShowing = false
        listener?.onShowcaseDismissed(this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && targetTouchable && isOnTarget(event)) {
            if (dismissOnTargetTouch) hide()
            // Not taken: the touch goes on to the views under the overlay.
            return false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP && dismissOnTouch) hide()
        return true
    }

    private fun isOnTarget(event: MotionEvent): Boolean {
        val target = target ?: return false
        val location = IntArray(2)
        target.getLocationOnScreen(location)
        val bounds = Rect(location[0], location[1], location[0] + target.width, location[1] + target.height)
        bounds.inset(-shapePadding, -shapePadding)
        return bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View): Builder = apply { view.target = target }

        fun setContentText(text: CharSequence): Builder = apply { view.contentView.text = text }

        fun setMaskColour(colour: Int): Builder = apply { view.setBackgroundColor(colour) }

        fun setDismissOnTouch(value: Boolean): Builder = apply { view.dismissOnTouch = value }

        fun setDismissOnTargetTouch(value: Boolean): Builder = apply { view.dismissOnTargetTouch = value }

        fun setTargetTouchable(value: Boolean): Builder = apply { view.targetTouchable = value }

        fun setShapePadding(padding: Int): Builder = apply { view.shapePadding = padding }

        fun setListener(listener: IShowcaseListener): Builder = apply { view.listener = listener }

        fun build(): MaterialShowcaseView = view
    }
}
