package app.host

import android.net.Uri
import hostservices.LandscapeUriProvider
import kotlinx.coroutines.Deferred
import landscape.LandscapeUriLoader

class LandscapeUriResolver internal constructor() : LandscapeUriProvider() {

    /**
     * Returns at once with a Deferred; the Uri comes later from the loader.
     */
    override fun resolve(landscapeId: String): Deferred<Uri> {
        return LandscapeUriLoader.loadUri(landscapeId)
    }
}
