package contentfile

import android.net.Uri

object ContentFiles {
    /**
     * Reads the file name from a content URI's last path segment; document ids such as
     * "primary:Download/a.yla" keep only the part after the last ':' and '/'. Null when the URI
     * has no segment or no name.
     */
    @JvmStatic
    fun parse(url: String): ContentFileInfo? {
        val segment = Uri.parse(url).lastPathSegment ?: return null
        val name = segment.substringAfterLast('/').substringAfterLast(':')
        if (name.isEmpty()) return null
        return ContentFileInfo(url, name)
    }
}
