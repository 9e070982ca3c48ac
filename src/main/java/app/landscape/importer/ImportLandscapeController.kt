/*
 * Imports landscapes from a URI and reports progress and outcomes only through the lateinit
 * callbacks, which the host must assign before any import method runs. importLandscape either
 * starts a single-landscape import or, when SAF is available but no storage directory is usable,
 * saves the URI and asks for the storage-permission wizard. onActivityResult later resumes that
 * saved URI or starts a directory restore through importLandscapesFromUri. The importing flag and
 * importTask track only the directory restore, while importedLandscapeUri survives recreation
 * through saveState and restoreState. Every entry point except cancelImport and
 * saveState/restoreState asserts it runs on the main thread.
 */
package app.landscape.importer

import app.common.Log2
import app.globals.SafStorage
import app.landscape.importer2.ImportFromDirTask
import app.landscape.importer2.ImportResult
import app.landscape.importer2.LandscapeImportFactory
import app.landscape.importer2.LandscapeImportTask
import app.locale.Localizer
import app.data.result.ActivityResultData
import app.data.result.PermissionDialogResult
import app.data.result.ProgressState
import app.util.Bundle2
import app.util.ThreadChecks
import rs.lib.mp.event.Event
import rs.lib.mp.event.fromLambda

/**
 * Coordinates the landscape import flow without owning UI components.
 */
class ImportLandscapeController {
    /**
     * True from the start of importLandscapesFromUri until its task finishes or cancelImport runs;
     * it stops a second directory restore from starting.
     */
    private var importing = false
    /**
     * The running directory restore; cleared by its finish listener or by cancelImport.
     */
    private var importTask: ImportFromDirTask? = null
    /**
     * URI held while the permission wizard is shown; request code 1 in onActivityResult reads it
     * back and throws if it is null.
     */
    private var importedLandscapeUri: String? = null

    /**
     * Receives the category "recent" and the location returned by the single-landscape task.
     */
    lateinit var onLandscapeImported: (String, String) -> Unit
    lateinit var onShowToast: (PermissionDialogResult) -> Unit
    lateinit var onLandscapeCategoryUpdated: (String) -> Unit
    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onProgressViewStateChanged: (ProgressState) -> Unit

    fun importLandscape(uriString: String) {
        ThreadChecks.checkMainThread()
        Log2.info(TAG, "import landscape $uriString")
        val storageAccess = SafStorage.storageAccess
        // The wizard is shown only when SAF is available and the storage directory is not;
        // otherwise the import starts at once.
        if (SafStorage.isSafAvailable() && !storageAccess.isStorageDirAvailable()) {
            importedLandscapeUri = uriString
            // The current folder is forgotten first, so the wizard asks for a folder afresh.
            storageAccess.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard.invoke()
            return
        }
        onProgressViewStateChanged.invoke(ProgressState.ENABLED)
        startImportFromPath(uriString)
    }

    /**
     * Removes the finish listeners before cancelling, so the restore's result callbacks and toasts
     * never run after a cancel; the single-landscape task from startImportFromPath is not tracked
     * here and is unaffected.
     */
    fun cancelImport() {
        Log2.info(TAG, "onImportCancel")
        onProgressViewStateChanged.invoke(ProgressState(false))
        val task = importTask
        if (task != null) {
            task.onFinishSignal.clear2()
            task.cancel()
            importTask = null
        }
        setImporting(false)
    }

    fun importLandscapesFromUri(uriString: String) {
        Log2.info(TAG, "importLandscapesFromUri: $:")
        ThreadChecks.checkMainThread()
        if (isImporting()) {
            Log2.info(TAG, "importLandscapesFromUri: already running")
            return
        }
        // Once importing is false no task may remain; a leftover importTask throws
        // IllegalStateException.
        check(importTask == null)
        check(!isImporting())
        setImporting(true)
        onProgressViewStateChanged.invoke(ProgressState(true, Localizer.get("Please wait..."), true))

        val task: ImportFromDirTask = LandscapeImportFactory.createImportTask(uriString)
        // On finish the flag and task are cleared before callbacks run, so a callback may start
        // another restore. One category update is sent per category found; the success toast
        // appears if either exists and "No landscapes found" appears if neither does.
        task.onFinishSignal.addPersistentListener(
            fromLambda { e: Event? ->
                setImporting(false)
                val result: ImportResult = task.getResult()
                importTask = null
                onProgressViewStateChanged.invoke(ProgressState(false))
                if (result.hasAuthor()) {
                    onLandscapeCategoryUpdated.invoke("author")
                }
                if (result.hasRecent()) {
                    onLandscapeCategoryUpdated.invoke("recent")
                }
                if (!result.hasAuthor() && !result.hasRecent()) {
                    onShowToast.invoke(PermissionDialogResult(Localizer.get("No landscapes found"), true))
                } else {
                    onShowToast.invoke(
                        PermissionDialogResult(Localizer.get("Your landscapes restored"), true)
                    )
                }
            }
        )
        task.start()
        importTask = task
    }

    fun isImporting(): Boolean {
        ThreadChecks.checkMainThread()
        return importing
    }

    fun onActivityResult(event: ActivityResultData) {
        ThreadChecks.checkMainThread()
        // Results with any other code are ignored. event.uri must be non-null for both request
        // codes or checkNotNull throws; request 2 restores from that URI, and any code other than
        // 1 or 2 throws.
        if (event.resultCode != 10) return
        val data: String = checkNotNull(event.uri)
        when (event.requestCode) {
            1 -> startImportFromPath(checkNotNull(importedLandscapeUri))
            2 -> importLandscapesFromUri(data)
            else -> throw IllegalStateException("Unexpected request code " + event.requestCode)
        }
    }

    fun saveState(outState: Bundle2) {
        Log2.info(TAG, "onSaveInstanceState")
        // Nothing is written when no URI is pending.
        val uri = importedLandscapeUri ?: return
        outState.putString(KEY_IMPORTED_LANDSCAPE_URI, uri)
    }

    fun restoreState(state: Bundle2) {
        Log2.info(TAG, "onRestoreInstanceState")
        importedLandscapeUri = state.getString(KEY_IMPORTED_LANDSCAPE_URI)
    }

    private fun setImporting(value: Boolean) {
        ThreadChecks.checkMainThread()
        this.importing = value
    }

    /**
     * Starts a single-landscape import without setting importing or importTask, so isImporting
     * stays false while it runs. The listener clears the signal on its first call, and a null
     * result only hides the progress view.
     */
    private fun startImportFromPath(path: String) {
        ThreadChecks.checkMainThread()
        val task: LandscapeImportTask = LandscapeImportFactory.createLandscapeImportTask(path)
        task.onFinishSignal.addListener(
            fromLambda { e: Event? ->
                task.onFinishSignal.clear2()
                onProgressViewStateChanged.invoke(ProgressState.DISABLED)
                val location: String? = task.getResult()
                if (location != null) {
                    onLandscapeImported.invoke("recent", location)
                }
            }
        )
        task.start()
    }

    companion object {
        private const val TAG = "ImportLandscapeController"

        private const val KEY_IMPORTED_LANDSCAPE_URI = "imported_landscape_uri"
    }
}
