package splash

import android.view.View
import rs.lib.mp.event.Signal

/**
 * Fades the splash cover out; onFinish is dispatched once the view is fully transparent.
 */
class SplashFadeOut(private val view: View, private val durationMs: Long = 300L) {
    @JvmField
    val onFinish = Signal<Any?>()

    /** May be called from any thread (the window's landscape is ready on the GL thread): the fade runs on the view's. */
    fun start() {
        view.post {
            view.animate().alpha(0f).setDuration(durationMs).withEndAction {
                onFinish.dispatch(null)
            }.start()
        }
    }
}
