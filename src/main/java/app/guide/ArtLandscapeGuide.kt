package app.guide

import tutorial.AbstractGuide

/**
 * The start-up offer of the art landscapes. The app ships no art landscape to offer, so the guide
 * is never enabled; launched, it finishes at once.
 */
class ArtLandscapeGuide(host: StartupGuideController) : AbstractGuide(host) {
    override fun onLaunch() {
        finish()
    }

    companion object {
        fun isEnabled(): Boolean = false
    }
}
