package rs.lib.mp.file

import app.common.AppContext
import app.common.Log2
import app.locale.Localizer
import java.io.FileInputStream
import java.io.IOException
import rs.lib.mp.RsError

class FileLoadTask(private val path: String) : BinaryFileTask() {

    override fun doRun() {
        try {
            val bytes = if (path.startsWith("assets://")) {
                var assetPath = path.substring(9)
                val parts = assetPath.split(":")

                if (parts.size == 2) {
                    ZipArchive.readEntryBytes(FilePath("assets://${parts[0]}"), parts[1])
                } else {
                    val assets: android.content.res.AssetManager = AppContext.context.assets
                    val stream = assets.open(assetPath)
                    stream.use { it.readBytes() }
                }
            } else
                FileInputStream(path).use { it.readBytes() }
            setData(bytes)
        } catch (e: IOException) {
            Log2.error("File not found \"$path\"")
            errorFinish(RsError("error", Localizer.get("Error"), "File not found \"$path\""))
        }
    }

}
