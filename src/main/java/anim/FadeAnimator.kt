package anim

import android.view.View

/** Fades a view out and then hides it. */
object FadeAnimator {
    private const val DURATION_MS = 300L

    @JvmStatic
    fun fadeOut(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = 1f
        }.start()
    }
}
