package splash

import android.view.View

/** A screen's splash cover: it fades out and then leaves the layout. */
object SplashScreen {
    @JvmStatic
    fun hide(view: View) {
        val fadeOut = SplashFadeOut(view)
        fadeOut.onFinish.add { view.visibility = View.GONE }
        fadeOut.start()
    }
}
