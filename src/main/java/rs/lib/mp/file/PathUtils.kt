/*
 * Helpers that split path or URL strings into parent, file name and extension. They only inspect
 * the text and never touch the file system. Before looking for separators, getFileName,
 * getParentPath and getExtension drop everything from the first '?' on. They treat '/' and '\\'
 * alike, while stripDirectory only looks for '/'.
 */
package rs.lib.mp.file

object PathUtils {
    @JvmStatic
    fun requireParentPath(path: String): String {
        // Throws IllegalStateException where getParentPath gives null, for example on "name.txt",
        // which has no separator.
        return getParentPath(path) ?: throw IllegalStateException("Required value was null.")
    }

    fun getFileName(path: String?): String? {
        if (path == null) return null
        // Cuts the query, so "img/a.png?v=2" gives "a.png".
        val index = path.indexOf("?")
        val text = if (index == -1) {
            path
        } else {
            path.substring(0, index)
        }
        // The later of the last '/' and the last '\\' wins, so "a\\b/c" gives "c". A trailing
        // separator gives "".
        val slashIndex = Math.max(text.lastIndexOf("/"), text.lastIndexOf("\\"))
        return if (slashIndex == -1) {
            text
        } else {
            text.substring(slashIndex + 1)
        }
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        var text: String = path
        val questionMarkIndex = text.indexOf("?")
        if (questionMarkIndex != -1) {
            text = text.substring(0, questionMarkIndex)
        }

        var separatorIndex = Math.max(text.lastIndexOf("/"), text.lastIndexOf("\\"))
        // A trailing separator is dropped before looking for the parent
        if (separatorIndex != -1 && separatorIndex == text.length - 1) {
            text = text.substring(0, separatorIndex)
            separatorIndex = Math.max(text.lastIndexOf("/"), text.lastIndexOf("\\"))
        }

        // For example, "a/b/" becomes "a/b", then gives "a". A bare "b" gives null.
        return if (separatorIndex == -1) null else text.substring(0, separatorIndex)
    }

    @JvmStatic
    fun stripDirectory(filePath: String?): String? {
        if (filePath == null) return null
        var result = filePath
        // The query is kept and '\\' is ignored, so "a/b.png?x" gives "b.png?x".
        val slashIndex = filePath.lastIndexOf("/")
        if (slashIndex != -1) {
            result = filePath.substring(slashIndex + 1)
        }
        return result
    }

    @JvmStatic
    fun getExtension(path: String?): String? {
        if (path == null) return null
        val name = getFileName(path) ?: return null
        val dotIndex = name.lastIndexOf(".")
        // "x.tar.gz" gives "gz" and "name." gives "". A name with no dot gives null.
        return if (dotIndex == -1) null else name.substring(dotIndex + 1)
    }

    @JvmStatic
    fun isUrl(path: String?): Boolean {
        // Only checks that "://" appears anywhere in the string.
        return path != null && path.indexOf("://") != -1
    }
}
