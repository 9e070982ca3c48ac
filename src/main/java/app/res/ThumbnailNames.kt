/*
 * Derives the file name under which a landscape's thumbnail is saved. Landscapes with a local path
 * use that file's name2. Content-URL landscapes without a local path get a hex-encoded name,
 * prefixed with the matcher id when ContentUriMatcher recognises the URI. Every result ends in
 * .thumb_new2.
 */
package app.res

import android.net.Uri

import contenturi.ContentUriMatcher
import contenturi.Matcher

import rs.lib.mp.file.FilePath
import rs.lib.mp.file.name2

import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNames {
	/**
	 * Hex digits are not zero-padded, so "ab" gives "6162" but a byte of 10 gives just "a";
	 * negative bytes print in unsigned form.
	 */
	fun toHex(source: String): String {
		val result = StringBuilder()
		val bytes: ByteArray = source.toByteArray()
		for (i in bytes.indices) {
			val s1 = bytes[i]
			val hex = String.format("%x", s1)
			result.append(hex)
		}
		return result.toString()
	}
	/**
	 * The name a landscape's thumbnail is stored under in the landscape folder (storage kind 3).
	 */
	fun fileNameFor(info: LandscapeInfo): String = thumbnailFileName(info)

	fun thumbnailFileName(info: LandscapeInfo): String {
		if (info.localPath == null && LandscapeInfo.isContentUrl(info.id)) {
			val name: String
			val uri: Uri = Uri.parse(info.id)
			val b: StringBuilder = StringBuilder()
			val path: String = uri.toString()
			val matcher: Matcher? = ContentUriMatcher.match(path)
			if (matcher == null) {
				val segment = checkNotNull(uri.lastPathSegment)
				name = toHex(segment)
			} else {
				b.append(matcher.id())
						.append("_")
				// Recognised URIs are named by the whole URI's hash code rather than by their last
				// path segment.
				name = toHex(uri.hashCode().toString())
			}
			b.append(name)
					.append(".thumb_new2")
			return b.toString()
		}
		val path = checkNotNull(info.localPath)
		val name = FilePath(path).name2
		return name + ".thumb_new2"
	}
}
