/*
 * Finishes itself right after launch by posting finish() to the GL thread.
 */
package tutorial

class DeferredGuide(host: GuideHost) : AbstractGuide(host) {

    override fun onLaunch() {
        host.win.glThreadController.post { this@DeferredGuide.finish() }
    }
}
