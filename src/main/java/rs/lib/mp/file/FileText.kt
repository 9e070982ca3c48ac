/*
 * Holds static file helpers: stream copying, file and directory copying, image type checks,
 * loading asset JSON, reading and writing UTF-8 text, and creating cache temp files. copyFile,
 * copyRelativePaths and the file writers report failure as null or false. copyStream,
 * readAllBytes, writeString and writeText leave the streams they are given open. FileIo builds on
 * readFileText, writeText, writeBytesToFile and closeQuietly.
 */
package rs.lib.mp.file

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri
import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel
import java.util.Locale

object FileText {
	@JvmStatic
	@Throws(IOException::class)
	fun copyStream(src: InputStream, dst: OutputStream) {
		// Reads 4 KB chunks and writes exactly the count read, so a 10000-byte source goes out as
		// 4096, 4096 and 1808 bytes; neither stream is closed.
		val data = ByteArray(1024 * 4)
		var i: Int
		while ((src.read(data).also { i = it }) != -1) {
			dst.write(data, 0, i)
		}
		dst.flush()
	}

	/**
	 * Null is ignored, and close errors are printed and swallowed so that cleanup paths can call
	 * this freely.
	 */
	fun closeQuietly(closeable: Closeable?) {
		if (closeable != null) {
			try {
				closeable.close()
			} catch (ioe: IOException) {
				ioe.printStackTrace()
			}
		}
	}

	@Throws(IOException::class)
	fun copyFile(srcFile: File?, dst: File): File? {
		val dstFile = File(dst.path)
		val `in`: FileChannel
		val out: FileChannel
		// Failing to open either file is logged and gives null, while an error during the transfer
		// is thrown after finally has closed both channels.
		try {
			`in` = FileInputStream(srcFile!!).channel
			out = FileOutputStream(dstFile).channel
		} catch (e: FileNotFoundException) {
			Log2.logSevere(e)
			return null
		}
		try {
			`in`.transferTo(0, `in`.size(), out)
		} finally {
			`in`.close()
			out.close()
		}
		return dstFile
	}

	/** Copy relative-paths; returns true on success. */
	@JvmStatic
	fun copyRelativePaths(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
		var success: Boolean = true
		// Each entry is resolved under both roots, so "img/a.png" copies srcDir/img/a.png to
		// dstDir/img/a.png. A missing source or a failed copy returns false at once, leaving
		// earlier entries copied. A parent that cannot be created, or an exception, marks failure
		// but the loop goes on.
		for (relPath: String in relativePaths) {
			var srcFile: File = File(srcDir.getAbsolutePath(), relPath)
			val dstFile: File = File(dstDir.getAbsolutePath(), relPath)
			if (!srcFile.exists()) {
				return false
			}
			try {
				var parent: File = checkNotNull(dstFile.getParentFile())
				if (!parent.exists()) {
					val mkdirOk: Boolean = parent.mkdirs()
					success = success && mkdirOk
					if (!mkdirOk) {
						continue
					}
				}
				if (!copyRecursive(srcFile, dstFile)) {
					return false
				}
			} catch (ex: Exception) {
				CrashReporter.recordException(ex)
				success = false
				// continue
			}
		}
		return success
	}

	@Throws(IOException::class)
	private fun copyRecursive(src: File, dst: File): Boolean {
		if (src.isDirectory()) {
			// mkdirs returns false for a directory that already exists, so the isDirectory check
			// accepts one that is already there.
			val mkdirsSucceeded: Boolean = dst.mkdirs() || dst.isDirectory()
			if (!mkdirsSucceeded) {
				Log2.error("mkdirs failed, dir=" + dst)
				return false
			}
			val children: Array<File>? = src.listFiles()
			if (children != null) {
				// The first child that fails stops the walk, and the failure returns through every
				// level of the recursion.
				for (i in 0 until children.size) {
					val childSrc: File = children[i]
					val childDst: File = File(dst, children[i].getName())
					if (!copyRecursive(childSrc, childDst)) {
						return false
					}
				}
			}
			return true
		}
		else {
			return copyFile(src, dst) != null
		}
	}

	@JvmStatic
	fun isImageUri(uri: Uri?): Boolean {
		if (uri == null) return false
		// The name is lower-cased first, so "Photo.JPG" matches, while isImageUrl below compares
		// the case as given.
		val name = uri.getLastPathSegment()?.lowercase(Locale.ROOT) ?: return false
		return name.endsWith(".png") || name.endsWith(".jpg")
	}

	@JvmStatic
	fun isImageUrl(url: String): Boolean {
		return url.endsWith(".png") || url.endsWith(".jpg")
	}

	@JvmStatic
	fun isImageMimeType(mt: String?): Boolean {
		// image/jpeg image/png, image/*
		return mt != null && ((mt.startsWith("image") && (mt.contains("jpeg") || mt.contains("png"))) || mt == "image/*")
	}

	/** The asset at path, read as a JSON object (as readAssetJson). */
	@JvmStatic
	@Throws(IOException::class)
	fun loadJson(path: String): JsonObject = readAssetJson(path)

	@JvmStatic
	@Throws(IOException::class)
	fun readAssetJson(path: String): JsonObject {
		val assets: AssetManager = AppContext.instance.context.getAssets()
		val inputStream: InputStream = assets.open(path)
		// The asset is read in a single call into a buffer sized by available(). A null parse
		// result throws through checkNotNull, and jsonObject throws when the top level is not an
		// object.
		val bytes = ByteArray(inputStream.available())
		inputStream.read(bytes)
		val json: JsonElement = checkNotNull(JsonUtil.parse(String(bytes, Charsets.UTF_8)))
		// close input stream, reporting failures
		try {
			inputStream.close()
		}
		catch (e: IOException) {
			CrashReporter.recordException(e)
		}
		return json.jsonObject
	}

	@JvmStatic
	@Throws(IOException::class)
	fun readBytes(inputStream: InputStream): ByteArray = readAllBytes(inputStream)

	@JvmStatic
	fun close(closeable: Closeable?) = closeQuietly(closeable)

	@JvmStatic
	fun copy(src: InputStream, dst: OutputStream) = copyStream(src, dst)

	/** Writes [text] as UTF-8; the stream stays open. */
	@JvmStatic
	@Throws(IOException::class)
	fun writeString(outputStream: OutputStream, text: String) {
		outputStream.write(text.toByteArray(Charsets.UTF_8))
	}

	@JvmStatic
	@Throws(IOException::class)
	fun readAllBytes(inputStream: InputStream): ByteArray {
		val byteArrayOutputStream = ByteArrayOutputStream()
		val buffer = ByteArray(1024)
		var n: Int
		// Copies 1 KB chunks until the end of the stream, and the stream is left open.
		while ((inputStream.read(buffer).also { n = it }) != -1) {
			byteArrayOutputStream.write(buffer, 0, n)
		}

		return byteArrayOutputStream.toByteArray()
	}

	/**
	 * create a temporary file under [context]'s `cacheDir/camera/` with prefix [fileName] and suffix [extension]
	 */
	fun createCacheTempFile(context: Context, fileName: String, extension: String): File? {
		val cameraDir = File(context.getCacheDir(), "camera")
		// The result of mkdirs is not checked, so a folder that is still missing shows up as an
		// IOException below and a null result.
		if (!cameraDir.exists()) {
			cameraDir.mkdirs()
		}

		try {
			// The name is fileName, then a generated part, then extension, so extension must carry
			// its own dot, as in ".jpg".
			return File.createTempFile(fileName, extension, cameraDir)
		}
		catch (e: IOException) {
			Log2.logSevere(e)
			return null
		}
	}

	@Throws(FileNotFoundException::class)
	fun readFileText(file: File): String? {
		// A missing file throws FileNotFoundException from the FileInputStream constructor before
		// any reading starts.
		return readTextStream(FileInputStream(file))
	}

	fun readTextStream(inputStream: InputStream): String? {
		val sb: StringBuilder = StringBuilder()
		val br: BufferedReader
		try {
			// Lines are appended without their line breaks, so "a\nb" reads back as "ab".
			br = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
			var line: String?
			while ((br.readLine().also { line = it }) != null) {
				sb.append(line)
			}
			br.close()
		}
		catch (e: UnsupportedEncodingException) {
			CrashReporter.recordException(e)
			return null
		}
		catch (e: IOException) {
			CrashReporter.recordException(e)
			return null
		}
		catch (e: Exception) {
			CrashReporter.recordException(e)
			return null
		}

		// Empty content comes back as null, the same as a failed read.
		val ret = sb.toString()
		return if (ret != "") ret else null
	}

	fun writeText(out: OutputStream, text: String) {
		// PrintWriter here encodes with the platform default charset, unlike writeString, and
		// flushing without closing leaves out open for the caller.
		val ps = PrintWriter(out)
		ps.write(text)
		ps.flush()
	}

	fun writeStreamToFile(inputStream: InputStream, downloadFolder: File, fileName: String): Boolean {
		val file = File(downloadFolder, fileName)

		// Any existing file is deleted first so that the copy starts from an empty file, and the
		// input stream is not closed here.
		if (file.exists()) file.delete()
		var fos: FileOutputStream? = null
		try {
			fos = FileOutputStream(file)

			val buffer = ByteArray(1024)
			var len1 = 0
			while (inputStream.read(buffer, 0, buffer.size).also { len1 = it } != -1) {
				fos.write(buffer, 0, len1)
			}
			fos.flush()
		}
		catch (e: IOException) {
			return false
		}
		finally {
			if (fos != null) {
				try {
					fos.close()
				}
				catch (_: IOException) {
				}
			}
		}

		return true
	}

	/**
	 * @return true if successful, false on failure
	 */
	fun writeBytesToFile(path: String, data: ByteArray): Boolean {
		try {
			val file = File(path)
			val fos = FileOutputStream(file)
			val len = data.size
			// Replaces the file's contents with the whole array, and a failed open or write gives
			// false.
			fos.write(data, 0, len)
			fos.flush()
			closeQuietly(fos)
		}
		catch (ioe: IOException) {
			return false
		}
		return true
	}
}
