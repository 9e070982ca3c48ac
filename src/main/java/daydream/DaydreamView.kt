/*
 * Hosts the controller inside a daydream service, forwarding the service's dreamSignal to
 * updateSignal from construction until onDestroy removes the listener. Permission requests are
 * answered as granted without prompting, and once loading finishes it opens MainActivity and ends
 * the dream.
 */
package daydream

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import app.common.App
import app.landscape.organizer2.BaseHostController
import app.menu.PermissionCallback
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.daydream.YoDreamService

/**
 * Relays the service's dreamSignal to updateSignal while this controller is alive.
 */
class DaydreamView(private val service: YoDreamService, androidView: View) :
    BaseHostController(service, androidView, "daydream") {

    // Forwards the service's signal to the host controller's own signal
    private val serviceListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSignal.dispatch()
        }
    }

    override fun onOrientationChanged(orientation: Int) {
    }

    /**
     * Calls back at once with a single PERMISSION_GRANTED entry, whatever permissions were asked
     * for.
     */
    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        callback.onResult(intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    override fun onLoadingFinished() {

        App.getThreadController().post {
            val intent = Intent()
            // A service is not an activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setClass(service, MainActivity::class.java)
            service.startActivity(intent)
            service.finish()
        }

    }

    init {
        service.dreamSignal.add(serviceListener)

    }

    override fun onDestroy() {
        service.dreamSignal.remove(serviceListener)
        super.onDestroy()
    }
}
