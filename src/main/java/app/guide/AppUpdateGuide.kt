/*
 * Decides whether a newer release should be offered, and when launched, runs an update session
 * through the main fragment's rating controller. isUpdateNeeded compares the remote config's
 * release version code with the code stored at the last offer. onUpdateResult stores the current
 * code and then finishes the guide.
 */
package app.guide

import app.common.Log2
import rs.lib.mp.RsError
import tutorial.AbstractGuide
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class AppUpdateGuide(host: StartupGuideController) : AbstractGuide(host) {
    companion object {
        /**
         * Returns true only when remote config flags a new release whose version code differs from
         * the stored last-offered code; e.g. release 120 with stored 118 gives true, and stored
         * 120 gives false.
         */
        fun isUpdateNeeded(): Boolean {
            val remoteConfig = YoModel.remoteConfig
            Log2.log("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isNewReleaseAvailable + ", release_version_code=" + remoteConfig.releaseVersionCode)
            if (remoteConfig.isNewReleaseAvailable) {
                val id = remoteConfig.releaseVersionCode
                val lastOfferVersionCode: Long = GeneralOptions.appUpdate.lastOfferVersionCode
                Log2.log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=$lastOfferVersionCode")
                return lastOfferVersionCode != id
            }
            return false
        }
    }

    /**
     * The version code is stored even when the guide is no longer active, so a cancelled session
     * still counts as offered; finish() is only called while the guide is active.
     */
    private fun onUpdateResult(error: RsError) {
        val myIsCancelled: Boolean = !active
        Log2.log("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + myIsCancelled)
        val n: Long = YoModel.remoteConfig.releaseVersionCode
        GeneralOptions.appUpdate.lastOfferVersionCode = n
        if (!active) return
        finish()
    }

    override fun onLaunch() {
        val ratingController = checkNotNull((host as StartupGuideController).mainFragment.ratingController)
        ratingController.startUpdateSession(0, { error -> onUpdateResult(error) })
    }
}
