package yo.skyeraser

import android.app.Activity
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.data.result.ActivityRequest
import app.landscape.importer.EditLandscapeController
import app.landscape.photo.PhotoLandscape
import app.landscape2.CropFragment
import app.pritavan.LandscapeItem
import bundle.BundleConverter
import landscape2.LandscapeIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.skyeraser.PhotoEditorStart.layout
import yo.skyeraser.PhotoEditorStart.saveNewPhoto
import yo.skyeraser.PhotoEditorStart.waitFor
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.core.editor.CropImageView

/**
 * A saved photo landscape opened in the editor by the landscape card's "Pan and Crop" is panned in
 * the crop step and saved back: the result names it as updated, and it opens again from its file
 * with the new frame.
 */
@RunWith(RobolectricTestRunner::class)
class PhotoLandscapeEditHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun savedPhotoLandscapeIsEditedAndOpensWithTheChange() {
        HostStart.loadHost()
        val landscapeId = shadowOf(saveNewPhoto(folder)).resultIntent.dataString!!
        // the card knows it once its manifest is loaded
        val load = LandscapeManifestLoadTask(landscapeId)
        load.start()
        waitFor { load.isFinished }
        // the main window's landscape stage, on whose thread the crop step's preview and tasks run
        val window = LandscapeHarness()
        val actions = EditLandscapeController()
        var request: ActivityRequest? = null
        actions.onOpenActivity.addLambda { request = it }
        actions.editCrop(LandscapeItem("author", landscapeId))
        // as LandscapeCardFragment.openLandscapeUri opens it
        val extras = BundleConverter.toBundle(request!!.bundle!!.toMap())
        val intent = LandscapeIntents.createOpenIntent(RuntimeEnvironment.getApplication(), Uri.parse(request!!.uri), extras)
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        window.loop { (editor.getTopFragment() as? CropFragment)?.view?.findViewById<CropImageView>(R.id.editor_view)?.isSetupFinished() == true }
        layout(editor.window.decorView)
        val step = editor.getTopFragment()!!.requireView()
        val crop = step.findViewById<CropImageView>(R.id.editor_view)
        val time = SystemClock.uptimeMillis()
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500f, 800f, 0))
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 200f, 800f, 0))
        crop.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 200f, 800f, 0))
        val pivot = crop.getPhotoPivot()
        step.findViewById<View>(R.id.button).performClick()
        window.loop { editor.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val result = LandscapeIntents.readLandscapeParams(shadowOf(editor).resultIntent)
        assertEquals(landscapeId, result.landscapeId)
        assertTrue(result.landscapeUpdated)
        assertFalse(result.newLandscape)
        LandscapeInfoCollection.remove(landscapeId)
        assertTrue(window.openInContainer(landscapeId) is PhotoLandscape)
        val frame = LandscapeInfoCollection.getOrNull(landscapeId)!!.manifest.getOrientationInfo(1)!!
        // panned right of the photo's centre (32), stored in whole pixels
        assertTrue(frame.pivot.x > 32f)
        assertEquals(pivot.x, frame.pivot.x, 1f)
    }
}
