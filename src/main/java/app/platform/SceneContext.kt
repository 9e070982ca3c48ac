package app.platform

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/**
 * The device's shared-storage document provider, as the storage access framework names it.
 */
object SceneContext {
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    // The root of the primary shared storage volume.
    @JvmStatic
    fun getPrimaryRootUri(context: Context): Uri {
        return DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, "primary")
    }
}
