package rs.lib.mp.file

import app.common.AppContext
import app.common.Log2
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileIo {
	fun writeBytes(path: String, data: ByteArray): Boolean = FileText.writeBytesToFile(path, data)

	fun readText(inputPath: String): String? {
		// A missing or unreadable asset gives null, while a missing plain file surfaces as
		// FileNotFoundException from FileText.readFileText, which also turns empty content into
		// null.
		if (inputPath.startsWith("assets://")) {
			val assetName = inputPath.removePrefix("assets://")
			val stream = try {
				AppContext.instance.context.assets.open(assetName)
			}
			catch (_: FileNotFoundException) {
				return null
			}
			return try {
				val bytes = stream.readBytes()
				stream.close()
				String(bytes, Charsets.UTF_8)
			}
			catch (_: IOException) {
				null
			}
		}

		return FileText.readFileText(File(stripFileScheme(inputPath)))
	}

	fun stripFileScheme(path: String): String {
		if (path.indexOf("file://") == 0) {
			return path.substring("file://".length)
		}
		return path
	}

	fun writeTextFile(path: String, text: String): Boolean {
		try {
			val fos = FileOutputStream(path)
			FileText.writeText(fos, text)
			FileText.closeQuietly(fos)
		} catch (e: IOException) {
			Log2.logSevere(e)
			return false
		}

		return true
	}
}
