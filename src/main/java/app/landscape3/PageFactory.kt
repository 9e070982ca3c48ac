/*
 * Builds a repository for a category. It uses DocumentsLandscapeRepository when SafStorage is
 * available and landscapeStorage is initialized, otherwise FileLandscapeRepository. Both get
 * forced refresh and pass DebugFlags.sessionClosed to a different setter.
 */
package app.landscape3

import app.common.DebugFlags
import app.globals.AppServices
import app.globals.SafStorage

object PageFactory {
    fun createPage(categoryId: String): LandscapeRepository2 {
        return if (SafStorage.isSafAvailable() && AppServices.landscapeStorage.isInitialized()) {
            DocumentsLandscapeRepository(categoryId).apply {
                setForceRefresh(true)
                setScanning(DebugFlags.sessionClosed)
            }
        } else {
            FileLandscapeRepository(categoryId).apply {
                setForceRefresh(true)
                setSkipEmptyName(DebugFlags.sessionClosed)
            }
        }
    }
    
}
