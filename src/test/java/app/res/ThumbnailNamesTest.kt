package app.res

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import android.os.Handler
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThumbnailNamesTest {

    @Test
    fun contentPicturesAreNamedByIdOrLastSegmentAndLocalOnesByFileName() {
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        val media = "content://media/external/images/media/42"
        val hash = ThumbnailNames.toHex(Uri.parse(media).hashCode().toString())
        assertEquals("42_$hash.thumb_new2", ThumbnailNames.thumbnailFileName(LandscapeInfo(media)))

        val document = "content://com.example.files/document/abc"
        assertEquals("616263.thumb_new2", ThumbnailNames.thumbnailFileName(LandscapeInfo(document)))

        val local = LandscapeInfo("mine")
        local.localPath = "/data/landscapes/mine.yla"
        assertEquals("mine.yla.thumb_new2", ThumbnailNames.thumbnailFileName(local))
    }
}
