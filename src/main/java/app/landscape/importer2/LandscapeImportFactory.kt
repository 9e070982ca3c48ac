/*
 * Builds the two import task types from a URI string; neither task is started here.
 */
package app.landscape.importer2

object LandscapeImportFactory {

    fun createImportTask(
        uri: String
    ): ImportFromDirTask {
        return ImportFromDirTask(uri)
    }

    fun createLandscapeImportTask(uri: String): LandscapeImportTask {
        return LandscapeImportTask(uri)
    }
}
