/*
 * Adapts a BaseHostController to a MainFragment host by forwarding orientation changes and
 * permission requests to it, and by opening location search once loading finishes unless a wizard
 * is active. On construction it listens on the fragment's event bus and re-dispatches every event
 * as updateSignal. onDestroy removes that listener and disposes any rewarded video owner before
 * the base teardown.
 */
package app.debug

import android.view.View
import app.landscape.organizer2.BaseHostController
import app.menu.PermissionCallback
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.ad.RewardedVideoOwner

class MainWindow(fragment: MainFragment, androidView: View) :
    BaseHostController(fragment.requireActivity(), androidView, "app") {
    private var rewardedVideoOwner: RewardedVideoOwner? = null

    override fun onOrientationChanged(orientation: Int) {
        (fragment as MainFragment).applyOrientation(orientation)
    }

    protected override fun onLoadingFinished() {
        if (isWizardActive()) {
            return
        }
        (fragment as MainFragment).openLocationSearch()
    }

    private val eventListener: EventListener<*> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateSignal.dispatch()
        }
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (fragment as MainFragment).requestPermissions(permissions, callback)
    }

    override fun onDestroy() {
        (fragment as MainFragment).eventBus.removeListener(eventListener)
        if (rewardedVideoOwner != null) {
            rewardedVideoOwner!!.dispose()
            rewardedVideoOwner = null
        }
        super.onDestroy()
    }

    /**
     * Kotlin runs initializers in declaration order, so eventListener is already assigned when it
     * is added here.
     */
    init {
        setFragment(fragment)
        fragment.eventBus.addListener(eventListener)
    }
}
