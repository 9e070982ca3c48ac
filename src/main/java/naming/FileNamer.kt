package naming

import java.io.File

/**
 * Names a new file in a directory without overwriting: the name itself when free, else the name
 * with "_1", "_2"... before its extension.
 */
object FileNamer {
    @JvmStatic
    fun findUniqueName(name: String, dir: File): String {
        if (!File(dir, name).exists()) return name
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 1
        while (File(dir, "${base}_$i$ext").exists()) i++
        return "${base}_$i$ext"
    }
}
