// Stand-in for the banner ad (an ad network's banner view), which cannot be had here: no ad
// network is reachable, so the banner never loads and nothing is added to the view.
package yo.app.view.ads

import android.content.Context
import android.view.View

class AndroidBannerController(val unitId: String, private val context: Context, private val view: View) {
    var isPortrait = true
        private set
    var isWindowStopped = false
        private set
    var isStarted = false
        private set

    fun setPortraitOrientation(value: Boolean) {
        isPortrait = value
    }

    fun setWindowStopped(value: Boolean) {
        isWindowStopped = value
    }

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isStarted = false
    }
}
