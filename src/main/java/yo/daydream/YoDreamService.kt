package yo.daydream

import android.service.dreams.DreamService
import android.view.MotionEvent
import android.widget.RelativeLayout
import app.StartInfo
import app.landscape.organizer2.PreloadTask
import daydream.DaydreamView
import rs.lib.mp.event.Signal

/**
 * The daydream (screen saver): the landscape window of the app, full screen, run by a
 * DaydreamView and preloaded as the main window is. A touch is passed on through dreamSignal.
 */
class YoDreamService : DreamService() {
    @JvmField
    val dreamSignal = Signal<Any?>()
    /** The dream's window, while it is attached. */
    var view: DaydreamView? = null
        private set

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = true
        isFullscreen = true
        val layout = RelativeLayout(this)
        setContentView(layout)
        val win = DaydreamView(this, layout)
        win.attach(layout)
        // Not a main launch: no post-splash interstitial (it needs an activity).
        win.startInfo = StartInfo().apply { isMainLaunch = false }
        win.init()
        val preloadTask = PreloadTask(win)
        win.preloadTask = preloadTask
        preloadTask.start()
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
