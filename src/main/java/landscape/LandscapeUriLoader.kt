package landscape

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The shareable link of a landscape: a native landscape is linked through its short id on the
 * landscape server; any other id is the link itself.
 */
object LandscapeUriLoader {
    fun loadUri(landscapeId: String): Deferred<Uri> {
        var linkUrl = landscapeId
        if (NativeLandscapeIds.isNative(linkUrl)) {
            linkUrl = LandscapeServer.LANDSCAPE_BASE_URL + "/" + NativeLandscapeIds.findShortId(linkUrl)
        }
        return CompletableDeferred(Uri.parse(linkUrl))
    }
}
