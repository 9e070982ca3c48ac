/*
 * Turns a path into a new file task object: a text stream loader, a binary loader or a text saver.
 */
package rs.lib.mp.file

object FileFactory {
	fun createStreamLoader(path: String): TextFileTask {
		return TextDiskLoadTask(path)
	}

	fun createByteWriter(path: String, data: ByteArray): FileTask {
		TODO("Not yet implemented")
	}

	fun createLoader(path: String): BinaryFileTask {
		return FileLoadTask(path)
	}

	fun createTextWriter(path: String, text: String): TextFileBase {
		return TextFileSaveTask(path, text)
	}
}
