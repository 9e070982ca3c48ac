package permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File

object StoragePermissions {
    /**
     * A file URI can be read when its file is readable, or, before Android 13, when the app holds
     * the storage read permission.
     */
    @JvmStatic
    fun canRead(context: Context, uri: Uri): Boolean {
        val path = uri.path
        if (path != null && File(path).canRead()) {
            return true
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return false
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }
}
