package yo.lib.mp.gl.landscape.core

import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Builds the server URL and the local appdata path from the same landscape path.
 */
open class LandscapeFileTask(val landscape: Landscape, fileName: String, version: Int) : ZipDownloadTask(fileName, version,
        AppdataServer.SERVER_URL + "/" + resolvePath(landscape.requireInfo().id),
        "appdata/" + resolvePath(landscape.requireInfo().id)) {

    companion object {

        /**
         * Both the download URL and the local folder use this "landscape/" prefix followed by the
         * short id.
         */
        private fun resolvePath(s: String): String {
            return "landscape/" + NativeLandscapeIds.findShortId(s)
        }
    }


    /**
     * Downloads a landscape's zip file from the app data server into a matching appdata folder.
     * When the download starts, the task also registers itself with its landscape.
     */
    override fun doStart() {
        super.doStart()
        // Posted instead of called directly, so addTask runs on the landscape's thread controller.
        landscape.getThreadController().post { landscape.addTask(this) }
    }
}
