package app.landscape.buildings

import app.rentatia.FbObjectLoadTask
import app.state.LegacyBase

/**
 * Starts nothing: returns the task that reads the file at the locator with the reader registered
 * in FbRegistry under rootType.
 */
object FbLoader {
    fun load(locator: LegacyBase, rootType: String): FbDobTreeTask {
        return FbObjectLoadTask(locator, rootType)
    }
}
