/*
 * Counts Choreographer frames and, once a second or more has passed, writes their rate into a
 * label added to the fragment's root; start begins the loop, dispose ends it and removes the
 * label.
 */
package renderer

import android.graphics.Color
import android.view.Choreographer
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.common.DebugFlags

/**
 * In debug builds, shows the frames drawn per second in a corner of the fragment's view.
 */
class FpsViewController(private val fragment: Fragment) : Choreographer.FrameCallback {
    private var textView: TextView? = null
    private var frameCount = 0
    private var secondStartNs = 0L
    private var running = false

    fun start() {
        // Nothing happens outside debug builds, when already running, or without a view group to
        // hold the label.
        if (!DebugFlags.isDebug || running) return
        val root = fragment.view as? ViewGroup ?: return
        val view = TextView(root.context)
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(0x80000000.toInt())
        root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        textView = view
        running = true
        // Zero means no frame seen yet; the first frame's time starts the count.
        secondStartNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        if (secondStartNs == 0L) secondStartNs = frameTimeNanos
        frameCount++
        val elapsed = frameTimeNanos - secondStartNs
        if (elapsed >= 1000000000L) {
            // Integer division: 61 frames over 1.016 s shows fps 60.
            textView?.text = "fps " + (frameCount * 1000000000L / elapsed)
            frameCount = 0
            secondStartNs = frameTimeNanos
        }
        // A frame callback runs once, so each frame posts the next.
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun dispose() {
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
        val view = textView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        textView = null
    }
}
