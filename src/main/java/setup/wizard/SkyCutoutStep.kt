/*
 * Step that passes the host's photo bytes to the window's sky cutout: a BACK action sends the host
 * back, a null mask finishes the step, and a mask is stored and saved with LandscapeSaveTask
 * before the step finishes.
 */
package setup.wizard

import app.common.Log2
import app.WindowBase
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyCutoutStep: BaseStep() {
    override fun onStart() {
        val photoBytes = host.photoBytes ?: error("Required value was null.")
        host.window.getSkyCutout().saveImage(photoBytes) { action, maskByteArray ->
            Log2.debug("skyCutout maskByteArray.ok: ${maskByteArray != null}, action=$action")
            if (action == WindowBase.OrganizerAction.BACK) {
                host.goBack()
                return@saveImage
            }
            if (maskByteArray == null) {
                finish()
                return@saveImage
            }
            host.setMaskBytes(maskByteArray)
            val saveTask = LandscapeSaveTask(host)
            saveTask.setOnFinishCallbackFun { task ->
                if (!isRunning) return@setOnFinishCallbackFun
                val info = LandscapeInfoCollection.get(host.getLandscapeId())
                info.setReloadPending(true)
                host.setLandscapeId(saveTask.getLandscapeId())
                finish()
            }
            saveTask.start()
        }
    }

    override fun onStop() {
    }
}
