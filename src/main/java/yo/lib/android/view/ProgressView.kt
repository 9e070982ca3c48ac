/*
 * Overlay view that shows a progress message and an optional cancel button, and consumes every
 * touch it receives except those over the button. The layout is inflated and its text view and
 * button are looked up in init, so setText and setCancelable can be called right after
 * construction. Pressing the button dispatches onCancel. All of its handlers are removed when the
 * view is detached from the window.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import rs.lib.mp.event.Signal
import app.locale.Localizer
import yo.app.R

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle), View.OnTouchListener {
    private lateinit var progressText: TextView
    private lateinit var cancelButton: Button
    private val cancelButtonRect = Rect()
    @JvmField
    var onCancel: Signal<Any> = Signal()

    init {
        // Inflate the layout
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.progress_view, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.progress_background))
        findViews()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onCancel.removeAll()
    }

    private fun findViews() {
        progressText = findViewById<TextView>(R.id.progress_text)!!
        cancelButton = findViewById<Button>(R.id.cancel_button)!!
        cancelButton.text = Localizer.get("Cancel")
        cancelButton.setClickable(true)
        cancelButton.setOnClickListener { onCancel.dispatch() }
    }

    fun setText(newText: String?) {
        progressText.text = newText
    }

    fun setCancelable(mayBeCanceled: Boolean) {
        cancelButton.visibility = if (mayBeCanceled) VISIBLE else GONE
        // Registers the same click handler that findViews already set.
        cancelButton.setOnClickListener { onCancel.dispatch() }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The button's rectangle is recomputed on every event, in screen coordinates, so it
        // matches rawX and rawY. Touches inside it reach the button; all others are intercepted
        // and then consumed by onTouchEvent.
        cancelButton.getGlobalVisibleRect(cancelButtonRect)
        return if (cancelButtonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) false
        else {
            // intercept(stop) touch events for parent views!
            true
        }
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }
}
