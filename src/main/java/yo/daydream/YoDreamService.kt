package yo.daydream

import android.service.dreams.DreamService
import android.view.MotionEvent
import android.widget.RelativeLayout
import daydream.DaydreamView
import rs.lib.mp.event.Signal

/**
 * The daydream (screen saver): the landscape window of the app, full screen, run by a
 * DaydreamView. A touch is passed on through dreamSignal.
 */
class YoDreamService : DreamService() {
    @JvmField
    val dreamSignal = Signal<Any?>()
    private var view: DaydreamView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = true
        isFullscreen = true
        val layout = RelativeLayout(this)
        setContentView(layout)
        val win = DaydreamView(this, layout)
        win.attach(layout)
        win.init()
        view = win
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        view?.onStart()
        view?.resume()
    }

    override fun onDreamingStopped() {
        view?.pause()
        view?.onStop()
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        view?.destroy()
        view = null
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) dreamSignal.dispatch(null)
        return super.dispatchTouchEvent(event)
    }
}
