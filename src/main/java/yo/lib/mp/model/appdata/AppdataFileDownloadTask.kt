/*
 * Downloads one appdata file from the appdata server into the matching parent directory under
 * external storage. When an hdd root exists, the same relative directory is offered as an extra
 * load location.
 */
package yo.lib.mp.model.appdata

import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FileTaskTracker
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StorageRoot
import yo.lib.mp.model.YoModel

class AppdataFileDownloadTask(val path: String, val expirationAgeMs: Long) : FileDownloadClientTask(
  AppdataServer.SERVER_URL + "/" + path,
  FilePath(StorageRoot.externalRootDir, AppdataServer.LOCAL_DIR_NAME + "/" + PathUtils.getParentPath(path))
) {

  init {
    extraLoadDir = StorageRoot.hddRootDir?.let {
      FilePath(it, AppdataServer.LOCAL_DIR_NAME + "/" + PathUtils.getParentPath(path))
    }
  }

  override fun doStart() {
    FileTaskTracker.track(this)
    // The usage record is renewed before the download starts, so the expiration moves forward by
    // expirationAgeMs whatever the download's outcome.
    YoModel.appdataRepo.markFileUsage(path, expirationAgeMs)
    super.doStart()
  }
}
