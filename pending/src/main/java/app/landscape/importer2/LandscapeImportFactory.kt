package app.landscape.importer2

import rs.lib.mp.task.ResultTask

/**
 * Maps a source URI to the task that imports it.
 */
object LandscapeImportFactory {

    fun createImportTask(
        uri: String
    ): ResultTask<ImportResult> {
        return ImportFromDirTask(uri)
    }

    /**
     * Imports a single file URI; the task result is the stored file's URI string.
     */
    fun createLandscapeImportTask(uri: String): ResultTask<String> {
        return LandscapeImportTask(uri)
    }
}
