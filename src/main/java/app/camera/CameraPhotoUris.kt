/*
 * Builds a URI that a camera app can write a new JPEG photo to. On API 24 and above it creates a
 * temp file in the app cache through FileText and wraps it in a FileProvider content URI under the
 * app's authority. Below 24 it returns a plain file URI in the public Pictures directory. Both
 * paths use the timestamped name from createFileName.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.globals.AppServices
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import rs.lib.mp.file.FileText

object CameraPhotoUris {
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        return if (Build.VERSION.SDK_INT >= 24) {
            // If the cache file cannot be created, null is returned to the caller instead of a
            // URI.
            val photoFile = createPhotoFile(context) ?: return null
            FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, photoFile)
        } else {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            Uri.fromFile(File(picturesDir, "${createFileName()}.jpg"))
        }
    }

    private fun createFileName(): String {
        // Locale.US keeps the digits ASCII on any device locale. Resolution is one second, so two
        // calls in the same second yield the same name.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        return "camera_landscape_${formatter.format(Date())}"
    }

    private fun createPhotoFile(context: Context): File? {
        return FileText.createCacheTempFile(context, createFileName(), ".jpg")
    }
}
