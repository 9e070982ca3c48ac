/*
 * Checks the thumbnail file names ThumbnailNames gives for a media content URI, a document content
 * URI and a landscape with a local path, each ending in ".thumb_new2".
 */
package app.res

import org.robolectric.RuntimeEnvironment
import app.common.AppContext
import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThumbnailNamesTest {

    @Test
    fun contentPicturesAreNamedByIdOrLastSegmentAndLocalOnesByFileName() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val media = "content://media/external/images/media/42"
        val hash = ThumbnailNames.toHex(Uri.parse(media).hashCode().toString())
        // The media URI ends in 42, and its name joins that segment and the hex of the Uri's hash
        // code string with an underscore.
        assertEquals("42_$hash.thumb_new2", ThumbnailNames.thumbnailFileName(LandscapeInfo(media)))

        val document = "content://com.example.files/document/abc"
        assertEquals("616263.thumb_new2", ThumbnailNames.thumbnailFileName(LandscapeInfo(document)))

        val local = LandscapeInfo("mine")
        local.localPath = "/data/landscapes/mine.yla"
        // The local path's file name is used, not the landscape id.
        assertEquals("mine.yla.thumb_new2", ThumbnailNames.thumbnailFileName(local))
    }
}
