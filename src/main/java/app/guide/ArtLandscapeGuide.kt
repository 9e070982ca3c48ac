package app.guide

import tutorial.AbstractGuide

/**
 * The start-up offer of the art landscapes. The first commit names the guide but not the offer
 * (no art landscape, text or picture exists in it), so the guide is never enabled; launched, it
 * finishes at once.
 */
class ArtLandscapeGuide(host: StartupGuideController) : AbstractGuide(host) {
    override fun onLaunch() {
        finish()
    }

    companion object {
        fun isEnabled(): Boolean = false
    }
}
