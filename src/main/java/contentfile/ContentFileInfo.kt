package contentfile

import java.util.Locale

/**
 * A file that another app shares through a content URI, known by its display name.
 */
class ContentFileInfo(val uri: String, val name: String) {
    val extension: String
        get() = name.substringAfterLast('.', "").lowercase(Locale.ROOT)

    fun isLandscape(): Boolean = extension == "yla"

    fun isImage(): Boolean = extension == "jpg" || extension == "jpeg" || extension == "png"
}
