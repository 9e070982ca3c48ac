package yo.skyeraser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.landscape2.EditorFragment
import app.landscape2.EraserChoiceFragment
import app.landscape2.RotateFragment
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.PhotoEditorStart.layout
import yo.skyeraser.PhotoEditorStart.openEditor
import yo.skyeraser.PhotoEditorStart.pickPhoto
import yo.skyeraser.PhotoEditorStart.waitFor
import java.io.File

/**
 * The photo editor's rules, on a new photo opened as the main screen opens it: back leaves a step and
 * closes the editor after the first without a landscape; the sky eraser holds a new photo until its
 * sky is selected; "open any" gives back the photo picked in the gallery, or nothing; a saved landscape
 * whose file is gone closes the editor without a result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoEditorRulesTest {
    @get:Rule
    val rule = StandInServerRule()

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun backLeavesAStepAndClosesTheEditorAfterTheFirst() {
        val editor = openEditor(pickPhoto(folder)).get()
        // Layout gives the decor view its size before the first step's button, looked up on the
        // activity, is clicked.
        waitFor { editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment }
        // Back from the sky choice returns to the rotation step instead of closing.
        editor.onBackPressed()
        waitFor { editor.getTopFragment() is RotateFragment }
        assertTrue(editor.getTopFragment() is RotateFragment)
        editor.onBackPressed()
        // Idling the main looper lets the finish posted by back run before it is checked, and no
        // landscape means no OK result.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    @Test
    fun skyEraserHoldsTheNewPhotoUntilTheSkyIsSelected() {
        val editor = openEditor(pickPhoto(folder)).get()
        waitFor { editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        // "Manually": the sky is cut in the sky eraser
        val choice = editor.getTopFragment()!!.requireView()
        // Child index 1 of the variants group is picked, then R.id.button confirms the chosen
        // variant.
        choice.findViewById<ViewGroup>(R.id.variants).getChildAt(1).performClick()
        choice.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EditorFragment && editor.getTopFragment()!!.view != null }
        shadowOf(Looper.getMainLooper()).idle()

        // Pressing the sky eraser's button with no sky selected shows a hint dialog instead of
        // moving on.
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertEquals("Tap the sky to select a portion of it", hint.findViewById<TextView>(android.R.id.message).text.toString())
        // The editor stays on the sky eraser and does not finish.
        assertTrue(editor.getTopFragment() is EditorFragment)
        assertFalse(editor.isFinishing)
    }

    @Test
    fun aSavedLandscapeWhoseFileIsGoneClosesTheEditor() {
        // known to the app (as the organizer lists it), its file since removed
        val file = File(folder.root, "gone.yla")
        // The id is built from the local path, and the collection entry points at that path, but
        // the file itself is never written.
        val info = LandscapeInfo(LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path))
        info.manifest = LandscapeManifest().also { it.type = "picture" }
        info.localPath = file.path
        LandscapeInfoCollection.put(info)
        val intent = LandscapeIntents.createOpenIntent(RuntimeEnvironment.getApplication(), Uri.parse(info.id), null)
        // The editor is opened with only the id as its uri and no extras.
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        waitFor { editor.isFinishing }
        // waitFor gives up silently after ten seconds, so this assertion is what proves the finish
        // happened.
        assertTrue(editor.isFinishing)
        // No result is set, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    @Test
    fun openAnyGivesBackTheGalleryPhotoOrNothing() {
        // as the organizer's "browse for photo" opens it (EditorIntents.createIntent)
        val intent = Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity::class.java).setAction("action_open_any")
        val editor = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        // On setup, the editor starts a GET_CONTENT pick of any image for a result, and this reads
        // that request.
        val pick = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val photo = Uri.parse("content://media/external/images/media/9")
        // Returning a picked uri finishes the editor at once with RESULT_OK and the same uri as
        // the result data.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(photo, shadowOf(editor).resultIntent.data)

        // A second editor from the same intent gets a cancelled pick with no data, so it finishes
        // with RESULT_CANCELED.
        val cancelled = Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup().get()
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
