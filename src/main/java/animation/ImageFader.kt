package animation

import android.view.View

/**
 * Fades a view in from transparent, making it visible first.
 */
class ImageFader(private val view: View) {
    fun start() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION_MS).start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
