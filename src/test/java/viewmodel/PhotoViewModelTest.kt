/*
 * Checks PhotoViewModel with the app context set up and a landscape storage that has no picked
 * folder. One test saves a new picture landscape and follows it to disk. There the file name must
 * skip an existing author name, and the saved-author counter must advance. The other test checks
 * that moving to the welcome step keeps the photo, so restorePreviousPhoto can bring it back.
 */
package viewmodel

import yo.host.HostStart
import android.graphics.Bitmap
import app.common.AppContext
import app.globals.AppServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import photo.PhotoData
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoViewModelTest {
    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        // as the host sets it up at start: no storage folder was picked
        AppServices.landscapeStorage = LandscapeStorage()
        YoStorage.landscapeStorage = AppServices.landscapeStorage
    }

    @Test
    fun newPhotoLandscapeIsSavedUnderTheNextAuthorName() {
        // "p1" is taken already, so the photo becomes "p2"
        val dir = Disk.getStorageDir(6)
        dir.mkdirs()
        // A plain file named p1 is enough to mark that name as taken.
        File(dir, "p1").writeText("taken")
        val info = LandscapeInfo("#new")
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        info.manifest = manifest
        val photoData = PhotoData(info)
        photoData.isNewLandscape = true
        photoData.photoBytes = byteArrayOf(1, 2, 3, 4)
        photoData.photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        photoData.mask = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)

        val model = PhotoViewModel()
        model.photoData = photoData
        var saved: Boolean? = null
        model.onLandscapeSaved = { saved = it }
        model.saveLandscape()
        // saveLandscape reports through onLandscapeSaved. idleUntil runs until that callback has
        // set a result.
        HostStart.idleUntil { saved != null }

        assertEquals(true, saved)
        assertTrue(model.landscapeState.isNew())
        // The counter reads 2 after the save, matching the p2 file name.
        assertEquals(2L, GeneralSettings.savedAuthorLandscapeCounter)
        val file = File(checkNotNull(info.getLocalPath()))
        assertEquals(dir, file.parentFile)
        assertTrue(file.name.startsWith("p2"))
        // The saved landscape is a zip that contains a photo.jpg entry.
        ZipFile(file).use { zip -> assertTrue(zip.getEntry("photo.jpg") != null) }
    }

    @Test
    fun theWelcomeStepKeepsThePhotoToGoBackTo() {
        val info = LandscapeInfo("#new")
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        info.manifest = manifest
        info.defaultView.manifest.wantSky = false
        val photoData = PhotoData(info)
        photoData.photoBytes = byteArrayOf(1, 2, 3, 4)
        val model = PhotoViewModel()
        model.photoData = photoData

        model.navigateToWelcome()
        // After the welcome step, restorePreviousPhoto must leave the very same PhotoData in
        // place, with its bytes intact.
        model.restorePreviousPhoto()
        assertSame(photoData, model.photoData)
        assertNotNull(photoData.photoBytes)
    }
}
