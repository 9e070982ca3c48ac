/*
 * Resolves a landscape id to a Uri through LandscapeUriLoader, returning a Deferred for the caller
 * to await.
 */
package app.host

import android.net.Uri
import app.globals.DynamicLinks
import kotlinx.coroutines.Deferred
import landscape.LandscapeUriLoader

class LandscapeUriResolver internal constructor() : DynamicLinks() {

    override fun resolve(landscapeId: String): Deferred<Uri> {
        return LandscapeUriLoader.loadUri(landscapeId)
    }
}
