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
    /** Asks the user for a folder of the shared storage (the storage access framework's picker). */
    @JvmStatic
    fun storageAccessIntent(): android.content.Intent =
        android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE)

    @JvmStatic
    fun getPrimaryRootUri(context: Context): Uri {
        return DocumentsContract.buildRootUri(EXTERNAL_STORAGE_AUTHORITY, "primary")
    }
}
