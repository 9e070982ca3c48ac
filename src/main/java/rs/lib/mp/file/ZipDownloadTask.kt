/*
 * Downloads a versioned zip ("<fileName>_<version>.zip") into a local directory and unpacks it
 * into "<fileName>_<version>". Construction builds a FileDownloadClientTask whose builder makes
 * the inner DownloadTask. It also chains this task after the zip download that ZipDownloadQueue
 * reports as current. DownloadTask first checks whether an extracted copy exists in the main
 * directory or in the extra hdd directory. After a download it extracts the zip, checks the file
 * count, and deletes the zip and sibling versions. Failures delete the zip and the extracted
 * directory and finish with an error.
 */
package rs.lib.mp.file

import app.common.Log2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

open class ZipDownloadTask(
    val fileName: String,
    private val version: Int,
    serverDirUrl: String,
    localDirPath: String
) : CompositeTask() {

    /**
     * The class is inner, so it reads fileName, version and expectedFileNames from the outer task.
     */
    private inner class DownloadTask : FileDownloadMasterTask() {
        /**
         * Set by tryUseCachedFile, and possibly redirected to the extra load directory. onSuccess
         * and getTargetDir read it afterwards.
         */
        lateinit var targetDir: FilePath

        private fun extractZip(zipFile: FilePath) {
            var extractedCount = 0
            var unzipFailed = false
            // Returning null from the callback makes extractAll stop without an error. unzipFailed
            // is what tells this case apart from success.
            val error = ZipArchive.extractAll(zipFile, this.targetDir, fileExtractedCallback = { name ->
                val outFilePath = FilePath(
                    targetDir.path,
                    name
                )
                if (outFilePath.exists()) {
                    // reportUnzipError has already finished the task with an error, so the code
                    // below must not clean up.
                    reportUnzipError("file already exists", "outFileName=$name")
                    unzipFailed = true
                    null
                } else {
                    extractedCount++
                    name
                }
            })
            if (error != null) {
                reportUnzipError(checkNotNull(error.message), checkNotNull(error.internalDetails))
                return
            }
            if (unzipFailed) return
            val files = checkNotNull(targetDir.listFiles2())
            // The directory must hold exactly the extracted files. For example, 3 entries need 3
            // listed files, or check throws IllegalStateException.
            check(files.size == extractedCount)
            // The zip is removed only after a verified extraction. Older versions are purged after
            // that.
            zipFile.delete2()
            cleanupOldVersions()
        }

        /**
         * Deletes siblings named "<fileName>_<n>" whose n differs from version. With fileName
         * "trees" and version 5, "trees_4" goes and "trees_5" stays.
         */
        private fun purgeOtherVersions() {
            val dirChildren = dir.listFiles2()
            if (dirChildren == null) return
            dirChildren.forEach { file ->
                val name = file.getName2()
                Log2.log("file: " + file.getName2())
                if (name.indexOf(fileName) == 0) {
                    val versionIndexString = name.substring(fileName.length + 1)
                    val versionIndex: Int
                    try {
                        versionIndex = Integer.parseInt(versionIndexString)
                    } catch (e: NumberFormatException) {
                        CrashReporter.recordException(
                            IllegalStateException(
                                "Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString
                            )
                        )
                        // Skips only this file, which has already been reported to the crash
                        // reporter, and continues with the rest.
                        return@forEach
                    }
                    if (version != versionIndex) {
                        Log2.log("old version file detected, name=$name, purging...")
                        file.delete2()
                    }
                }
            }
        }

        /**
         * Removes the downloaded zip and the "<fileName>_<version>" entry so that the next run
         * does not treat a partial result as cached.
         */
        private fun reportUnzipError(name: String?, internalDetails: String?) {
            Log2.logWarning(
                "SpriteTreeServerLoadTask.unzipFiles(), " + name + ", zipUrl=" + resultFile + ", " + internalDetails
            )
            checkNotNull(resultFile).delete2()
            val cacheFile = FilePath(
                dir.path,
                fileName + "_" + version
            )
            if (cacheFile.exists()) {
                cacheFile.delete2()
            }
            errorFinish(RsError("error", Localizer.translate("Landscape load error")))
        }

        private fun cleanupOldVersions() {
            purgeOtherVersions()
        }

        /**
         * The main directory counts as cached when it is non-empty and holds every expected file,
         * or when no file names are expected. An empty directory is reported and the check falls
         * through.
         */
        override fun tryUseCachedFile(): Boolean {
            val extractedDirName = fileName + "_" + version
            targetDir = FilePath(
                dir.path,
                extractedDirName
            )
            if (targetDir.exists()) {
                val files = checkNotNull(targetDir.listFiles2())
                if (files.isNotEmpty()) {
                    if (expectedFileNames == null || expectedFileNames!!.all {
                            FilePath(
                                targetDir.path,
                                it
                            ).exists()
                        }) {
                        return true
                    }
                } else {
                    CrashReporter.setStringKey("fileName", extractedDirName)
                    CrashReporter.recordException(IllegalStateException("empty dir"))
                }
            }
            val extraLoadRootDirPath = extraLoadDir
            val extraLoadDir = if (extraLoadRootDirPath != null) {
                FilePath(extraLoadRootDirPath.path, extractedDirName)
            } else {
                targetDir
            }
            if (extraLoadDir.exists() && (expectedFileNames == null || expectedFileNames!!.all {
                    FilePath(extraLoadDir.path, it).exists()
                })) {
                // Redirects targetDir so that resultDir points at the extra load copy.
                targetDir = extraLoadDir
                return true
            }
            return false
        }

        /**
         * Creates the target directory before extracting into it.
         */
        override fun onSuccess() {
            val zipFile = checkNotNull(resultFile)
            Log2.log("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipFile")
            if (!targetDir.exists()) {
                targetDir.makeDirectories()
            }
            extractZip(zipFile)
        }
    }

    private val downloadTask: FileDownloadClientTask
    /**
     * DownloadTask reads this in its cache check, so it has to be set before the download task
     * runs.
     */
    var expectedFileNames: List<String>? = null

    override fun doStart() {
        // Registers with ZipDownloadQueue before the CompositeTask starts its children.
        ZipDownloadQueue.addTask(this)
        super.doStart()
    }

    /**
     * Hook that the client task's finish callback calls only when that task succeeded.
     */
    protected open fun onDownloadSuccess() {
    }

    init {
        val task = FileDownloadClientTask(
            "$serverDirUrl/${fileName}_${version}.zip",
            FilePath(StorageRoot.externalRootDir, localDirPath)
        )
        // Copies manual as it is at construction time. Later changes to this task do not reach the
        // client task.
        task.manual = manual
        task.builder = FileDownloadMasterTask.Builder { DownloadTask() }
        val appExtraLoadDir = StorageRoot.hddRootDir
        if (appExtraLoadDir != null) {
            // The extra directory mirrors localDirPath under the hdd root. It is used only when
            // that root exists.
            task.extraLoadDir = FilePath(appExtraLoadDir, localDirPath)
        }
        task.setOnFinishCallbackFun { if (task.isSuccess) onDownloadSuccess() }
        this.downloadTask = task
        name = "ZipDownloadTask()"
        // Runs after the previously queued zip download, if any
        val currentTask = ZipDownloadQueue.getCurrentTask()
        if (currentTask != null) {
            add(currentTask, false, "successive")
        }
        add(downloadTask)
    }

    /**
     * The directory the zip was extracted into (see [getTargetDir]).
     */
    val resultDir: FilePath
        get() = getTargetDir()

    /**
     * Reading this before tryUseCachedFile has run throws UninitializedPropertyAccessException,
     * because targetDir is lateinit.
     */
    fun getTargetDir(): FilePath {
        return (downloadTask.masterTask as DownloadTask).targetDir
    }
}
