package yo.skyeraser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.landscape2.EditorFragment
import app.landscape2.EraserChoiceFragment
import app.landscape2.RotateFragment
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.app.R
import yo.skyeraser.activity.SkyEraserActivity
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO

/** What the photo editor's tests share: a photo picked in the gallery, the editor opened on it, waiting and laying out. */
object PhotoEditorStart {
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** A gallery photo: a small JPEG behind a content uri. */
    fun pickPhoto(folder: TemporaryFolder): Uri {
        val file = folder.newFile("lake.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    fun openEditor(uri: Uri): ActivityController<SkyEraserActivity> {
        // as MainFragment.openPhotoInSkyEraser opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity::class.java)
            .setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO").setData(uri).putExtra("param_remove_source", false)
        return Robolectric.buildActivity(SkyEraserActivity::class.java, intent).setup()
    }

    /** A picked photo made a landscape: through the rotation, the sky step skipped, saved; the editor has finished. */
    fun saveNewPhoto(folder: TemporaryFolder): SkyEraserActivity {
        val editor = openEditor(pickPhoto(folder)).get()
        waitFor { editor.getTopFragment() is RotateFragment && editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.link).performClick()
        waitFor { editor.isFinishing }
        return editor
    }

    /** A picked photo with a sky, through the rotation, its sky found automatically: the sky eraser is open on it. */
    fun openAutomaticSky(folder: TemporaryFolder): SkyEraserActivity {
        val uri = pickPhoto(folder)
        // a photo with a sky: its upper half light blue
        val photo = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        photo.createGraphics().apply { color = Color(150, 190, 240); fillRect(0, 0, 64, 24) }
        ImageIO.write(photo, "jpg", File(folder.root, "lake.jpg"))
        val editor = openEditor(uri).get()
        waitFor { editor.getSettings()?.photo != null }
        layout(editor.window.decorView)
        editor.findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EraserChoiceFragment && editor.getTopFragment()!!.view != null }
        // "Automatically" (the first variant): the sky that the server finds opens in the sky eraser
        editor.getTopFragment()!!.requireView().findViewById<View>(R.id.button).performClick()
        waitFor { editor.getTopFragment() is EditorFragment && editor.getTopFragment()!!.view != null }
        return editor
    }
}
