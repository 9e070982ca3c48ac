/*
 * Moves expired or unrecorded appdata files out of the app's internal files directory. Starting
 * the task loads the file records, and their finish callback hands them to onFileEntitiesReady.
 * That method walks every file under the internal appdata root, matches each one to a record and
 * gathers purge paths. The paths go to a DeleteFilesTask running from the internal root to the hdd
 * root, whose callback finishes this task; with nothing to purge, the task finishes at once.
 */
package yo.lib.mp.model.appdata

import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import options.AppdataFileEntity
import app.files.DeleteFilesTask
import rs.lib.mp.file.StorageRoot
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.sound.TimeFormat
import yo.lib.mp.model.options.GeneralOptions
import java.io.File

class PurgeAppdataFilesTask : Task() {
  /**
   * When true, every matched record counts as expired regardless of its date.
   */
  var debugPurgeAll = false
  private var expiredEntities: ArrayList<AppdataFileEntity>? = null
  /**
   * On failure it reports the relative paths and finishes without cleanup; on success it logs the
   * directories and paths, then cleans the list and finishes.
   */
  private val onMoveFiles = object : Task.Callback {
    override fun onFinish(event: TaskEvent) {
      val task = event.task as DeleteFilesTask
      val okCopyFiles = task.succeeded
      if (!okCopyFiles) {
        CrashReporter.setStringKey("copiedFiles", task.relativePaths.contentToString())
        CrashReporter.recordException(Exception("Failed to copy files"))
        done()
        return
      }
      val ok = task.isSuccess
      val srcDir = task.srcDir
      val dstDir = task.dstDir
      val paths = task.relativePaths.joinToString("\n")
      Log2.log("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=$ok
    srcDir=$srcDir
    dstDir=$dstDir
    paths=$paths
    """.trimIndent())
      cleanExpiredEntities()
      done()
    }
  }

  /**
   * Removes every held entity whose expiration is already past; with no list it does nothing.
   */
  private fun cleanExpiredEntities() {
      val gmtMillis = TimeFormat.currentGmtMillis()
      val expiredEntities = expiredEntities ?: return
      val iterator = expiredEntities.iterator()
      while (iterator.hasNext()) {
          val entity = iterator.next()
          val expired = gmtMillis > TimeFormat.parse(entity.expirationGmt)
          if (expired) {
              iterator.remove()
          }
      }
  }

  private fun loadAppdataFileEntities() {
      val task = LoadAppdataFileEntities()
      task.onFinishCallback = object : Task.Callback {
          override fun onFinish(event: TaskEvent) {
              onFileEntitiesReady(task.entities)
          }
      }
      task.start()
  }

  internal fun onFileEntitiesReady(entities: List<AppdataFileEntity>) {
      val androidContext = AppContext.getContext()
      val utcTime = TimeFormat.currentGmtMillis()
      val localAppDataRoot = File(androidContext.filesDir, AppdataServer.LOCAL_DIR_NAME)
      val fileList = ArrayList<File>()
      deepCollectFiles(localAppDataRoot, fileList)
      val purgeRelativePathList = ArrayList<String>()
      Log2.log("Purging AppData files...")
      val parentPath = localAppDataRoot.path
      for (file in fileList) {
          val path = file.path
          // The substring below assumes this prefix, so a file outside the root is reported and
          // throws.
          if (!path.startsWith(parentPath)) {
              CrashReporter.setStringKey("path", path)
              CrashReporter.setStringKey("parentPath", parentPath)
              throw IllegalStateException("path doesn't start with parentPath")
          }
          // The + 1 skips the separator. Example: root "/f/appdata" and file
          // "/f/appdata/landscape/a/b.png" give "landscape/a/b.png".
          val relativePath = file.path.substring(localAppDataRoot.path.length + 1)
          val expiredEntitiesList = ArrayList<AppdataFileEntity>()
          var fileRecordFound = false
          for (entity in entities) {
              val entityPath = entity.path
              // A match in either direction counts, and the first matching record wins because of
              // the break. A record deeper than the file marks it as found, but it is neither
              // purged nor logged.
              if (relativePath.startsWith(entityPath) || entityPath.startsWith(relativePath)) {
                  val expirationMs = TimeFormat.parse(entity.expirationGmt)
                  var expired = utcTime > expirationMs
                  if (debugPurgeAll) {
                      expired = true
                  }

                  // The file lies under the entity's path
                  if (relativePath.startsWith(entityPath)) {
                      if (expired) {
                          expiredEntitiesList.add(entity)
                          Log2.log("$relativePath expired")
                          // Example: with record "landscape/a", a file under "landscape/a/" queues
                          // the whole "landscape/a" once. An equal path, or a sibling such as
                          // "landscape/ab.png", queues only that file.
                          if (relativePath.startsWith("$entityPath/")) {
                              if (!purgeRelativePathList.contains(entityPath)) {
                                  purgeRelativePathList.add(entityPath)
                              }
                          } else {
                              purgeRelativePathList.add(relativePath)
                          }
                      } else {
                          // Milliseconds in a day
                          val daysToExpiration = (expirationMs - utcTime) / 86400000f
                          // Example: an expiration 129600000 ms ahead logs 1.5 days.
                          Log2.log("$relativePath expires in $daysToExpiration days")
                      }
                  }
                  fileRecordFound = true
                  break
              }
          }
          expiredEntities = expiredEntitiesList
          // A file with no matching record is reported and queued, and the contains check keeps
          // duplicates out.
          if (!fileRecordFound) {
              // No entity path matches the file path, so the file is purged
              if (!purgeRelativePathList.contains(relativePath)) {
                  CrashReporter.setStringKey("relativePath", relativePath)
                  CrashReporter.setIntKey("installVersionCode", GeneralOptions.installVersionCode)
                  CrashReporter.recordException(Exception("file entity not found"))
                  Log2.log("$relativePath file missing in records")
                  purgeRelativePathList.add(relativePath)
              }
          }
      }
      // With an empty list, no move task starts and the task finishes here.
      if (purgeRelativePathList.size == 0) {
          Log2.log("No files to purge. Done.")
          done()
          return
      }


      // Move the files to hdd storage instead of deleting them
      val internalLandscapeRootDir = File(androidContext.filesDir, AppdataServer.LOCAL_DIR_NAME)
      val externalLandscapeRootDir = File(StorageRoot.hddRootDir, AppdataServer.LOCAL_DIR_NAME)
      var purgeRelativePaths = purgeRelativePathList.toTypedArray()
      val task = DeleteFilesTask(internalLandscapeRootDir, externalLandscapeRootDir, purgeRelativePaths)
      task.onFinishCallback = onMoveFiles
      task.start()
  }

  /**
   * The filter returns false for every entry, so the array from listFiles is discarded. The filter
   * only visits entries, recursing into directories and collecting the other files; if listFiles
   * cannot read a directory, nothing under it is collected.
   */
  private fun deepCollectFiles(file: File, list: ArrayList<File>) {
      file.listFiles { dir, name ->
          if (name == null) {
              return@listFiles false
          }
          val file = File(dir, name)
          if (file.isDirectory) {
              deepCollectFiles(file, list)
          } else {
              list.add(file)
          }
          false
      }
  }

  override fun doStart() {
      loadAppdataFileEntities()
  }
}
