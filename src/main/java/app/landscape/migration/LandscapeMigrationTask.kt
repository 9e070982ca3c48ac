package app.landscape.migration

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import app.common.App
import app.common.AppContext
import app.common.DebugFlags
import app.common.Log2
import app.globals.AppServices
import app.globals.SafStorage
import app.menu.Permission
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileText
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.DocumentFileUtil
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.io.IOException

class LandscapeMigrationTask : CoroutineTask(App.backgroundDispatcher) {

    private val pendingFiles: MutableMap<String, FileMove> = mutableMapOf()
    private val replacer = LandscapeIdReplacer()

    private val appContext: Context
        get() = AppContext.getContext()

    class FileMove(private val sourceFile: File, var targetFile: DocumentFile) {
        val sourceUri get() = "file://${sourceFile.absolutePath}"
    }

    private fun moveFiles(sourceDir: File, targetDir: DocumentFile) {
        Log2.log("MoveLandscapesToPermittedStorageTask.moveFiles()...")
        // If the directory cannot be listed, listFiles returns null and the method ends with
        // nothing moved.
        for (sourceFile in sourceDir.listFiles() ?: return) {
            Log2.log("sourceFile: ${sourceFile.absolutePath}")
            if (sourceFile.isDirectory) continue
            val name = sourceFile.name
            // The test is on the bare suffix, so any name ending in those three letters qualifies,
            // not only ones with a dot before them.
            if (!name.endsWith("yla")) continue
            Log2.i(
                TAG,
                "doRun: copying ${sourceFile.absolutePath}"
            )
            // a file with the same name already exists, so a unique name is used
            var targetDocument: DocumentFile? =
                if (DocumentFileUtil.findFile(targetDir, sourceFile.name) != null) targetDir.createFile(
                    "application/yowindow",
                    "${System.currentTimeMillis()}.yla"
                ) else targetDir.createFile(
                    "application/yowindow",
                    sourceFile.name
                )
            // A null document throws IllegalStateException here, outside the try. It is not caught
            // the way an IOException is.
            checkNotNull(targetDocument)
            Log2.log("targetDocument: ${targetDocument.uri}")
            try {
                val outputStream = checkNotNull(appContext.contentResolver.openOutputStream(targetDocument.uri))
                FileText.copyStream(sourceFile.inputStream(), outputStream)
                val fileMove = FileMove(sourceFile, targetDocument)
                pendingFiles[fileMove.sourceUri] = fileMove
            } catch (e: IOException) {
                if (DebugFlags.isDebug) throw Error(e)
                Log2.logSevere(e)
                continue
            }
            // This line is reached only after the copy succeeded and was recorded.
            sourceFile.delete()
        }
    }

    private fun moveFromDir(path: String, type: LandscapeStorage.StorageDirType) {
        val targetDir = AppServices.landscapeStorage.findOrCreateDir(type) ?: return
        moveFiles(File(path), targetDir)
    }

    override fun doRun() {
        Log2.i(TAG, "doRun")
        // Cleared so that doFinish remaps only the files this run moved.
        pendingFiles.clear()

        if (hasLegacyFiles()) {
            Log2.log("moving authored landscapes from files to saf")
            moveFromDir(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }
        if (!GeneralSettings.areLegacyLandscapesMovedToStorage) {
            moveFromDir(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
            moveFromDir(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
            // The flag is set only after both directories were processed with storage access, so
            // an interrupted or unpermitted run scans directories 1 and 4 again later.
            if (SafStorage.storageMigrator.isGranted(Permission.STORAGE)) {
                GeneralSettings.areLegacyLandscapesMovedToStorage = true
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // With no moved files there is no id rewrite and no change notification.
        if (pending.isEmpty()) return
        replacer.replaceLandscapeIds(
            { pending.containsKey(it) },
            { checkNotNull(pending[it]).targetFile.uri.toString() }
        )
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    val pending: Map<String, FileMove> get() = pendingFiles

    companion object {

        private const val TAG = "MoveLandscapesToPermittedStorageTask"

        @JvmStatic
        fun isMigrationNeeded(): Boolean {
            val storage = AppServices.landscapeStorage
            // && binds tighter than ||. So this means initialized storage, plus either a granted
            // permission with the flag unset, or legacy files in directory 6.
            return storage.isInitialized() && (SafStorage.storageMigrator.isGranted(Permission.STORAGE) && !GeneralSettings.areLegacyLandscapesMovedToStorage ||
                    hasLegacyFiles())
        }

        @JvmStatic
        fun isRequired(): Boolean = isMigrationNeeded()

        fun hasLegacyFiles(): Boolean  {
            val filePath = FilePath(Disk.getStorageDirPath(6))
            // A null listing counts as having no legacy files.
            filePath.listFiles2()?.forEach {
                if (!it.isDirectory2() && it.getName2().endsWith("yla")) return true
            }
            return false
        }
    }
}
