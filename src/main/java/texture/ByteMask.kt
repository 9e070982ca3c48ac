package texture

import bitmap.AbstractBitmapData
import rs.lib.mp.pixi.ImageDecoder

/**
 * Pixel bytes of a texture or mask, loaded from image file data.
 */
open class ByteMask : AbstractBitmapData() {
    var bytes: ByteArray?
        get() = pixelData
        set(value) {
            pixelData = value
        }

    var bytesPerPixel: Int
        get() = components
        set(value) {
            components = value
        }

    var channelCount: Int
        get() = components
        set(value) {
            components = value
        }

    /**
     * Decodes the image file that starts at offset in fileData. Data that does not decode leaves
     * the earlier pixels in place.
     */
    open fun loadData(fileData: ByteArray, offset: Int) {
        val data = if (offset == 0) fileData else fileData.copyOfRange(offset, fileData.size)
        val decoded = ImageDecoder.decodeBitmap(data)
        val pixels = decoded.pixelData ?: return
        pixelData = pixels
        width = decoded.width
        height = decoded.height
        components = decoded.components
    }

    /**
     * True for HEIF file data: an ISO media file whose "ftyp" box names a HEIF brand.
     */
    fun isHeifData(fileData: ByteArray): Boolean {
        if (fileData.size < 12) return false
        if (String(fileData, 4, 4, Charsets.ISO_8859_1) != "ftyp") return false
        return String(fileData, 8, 4, Charsets.ISO_8859_1) in HEIF_BRANDS
    }

    override fun create(): AbstractBitmapData = ByteMask()

    companion object {
        private val HEIF_BRANDS = setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1")
    }
}
