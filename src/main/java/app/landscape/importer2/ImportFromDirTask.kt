/*
 * Runs a directory import on the background dispatcher and reduces the imported items to an
 * ImportResult of two flags. The result is assigned only at the end of doRun, so getResult should
 * be read after the task has run. Cancelling stops the helper as well as the task.
 */
package app.landscape.importer2

import app.common.Log2
import app.common.App
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.saf.LandscapeStorage

class ImportFromDirTask(private val uriString: String) : CoroutineTask(App.backgroundDispatcher) {
    private lateinit var result: ImportResult
    private val importHelper = LandscapeDirImportHelper()

    fun cancelImport() {
        importHelper.cancel()
        cancel()
    }

    fun setResult(value: ImportResult) {
        result = value
    }

    override fun doCancel() {
        cancelImport()
        super.doCancel()
    }

    override fun doRun() {
        val items = importHelper.importLandscapesFromUri(uriString)
        Log2.info("ImportFromDirTask", "imported " + items.size + " items")
        if (items.isEmpty()) {
            setResult(ImportResult(false, false))
            return
        }

        var addedToMy = false
        var addedToImported = false
        // Each flag is set by the first item with a matching target directory. The continue only
        // skips the IMPORTED check for that one item. For example, items targeting MY, MY give
        // (true, false).
        for (item in items) {
            if (!addedToMy && item.targetDir == LandscapeStorage.StorageDirType.MY.value) {
                addedToMy = true
                continue
            }
            if (!addedToImported && item.targetDir == LandscapeStorage.StorageDirType.IMPORTED.value) {
                addedToImported = true
            }
        }
        setResult(ImportResult(addedToMy, addedToImported))
    }

    fun getResult(): ImportResult {
        return result
    }

}
