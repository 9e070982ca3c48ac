package appupdate

import android.app.Activity
import rs.lib.mp.event.Signal

/**
 * The store's in-app update: the update info, the update flow and the install status of its
 * download.
 */
interface UpdateManager {
    fun getStatusSignal(): Signal<Int>

    fun createInfoTask(): UpdateInfoTask

    fun startUpdateFlow(info: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int)

    fun onUpdateFlowFinished()

    fun completeUpdate()

    fun dispose()
}
