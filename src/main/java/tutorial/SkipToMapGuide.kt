/*
 * After the countdown, asks the tutorial controller to skip to the map, then finishes.
 */
package tutorial

class SkipToMapGuide internal constructor(host: GuideHost) : AbstractGuide(host) {
    override fun onLaunch() {
        AppHolder.get().tutorialController.skipToMap()
        finish()
    }
}
