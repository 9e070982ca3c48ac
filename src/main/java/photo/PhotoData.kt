package photo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape while it is made or edited: its landscape info, the photo (downsampled by
 * scale), the sky mask, where the photo comes from, and the editor's state. A temporary copy keeps
 * the photo data it was made from as source.
 */
class PhotoData(
    var landscapeInfo: LandscapeInfo?,
    var source: PhotoData? = null,
) : Parcelable {
    /** The photo, downsampled: a photo pixel stands for scale pixels of the original. */
    @JvmField
    var photo: Bitmap? = null

    /** The sky mask, the size of the photo; null while the sky is not erased. */
    @JvmField
    var mask: Bitmap? = null

    var scale: Float = 1f

    /** 1 when the photo holds a depth map. */
    var type: Int = 0

    /** The rotation the photo is shown with, in degrees. */
    var transform: Int = 0
    var offsetX: Int = 0
    var offsetY: Int = 0

    /** The photo file this landscape is made from; a saved landscape's own file. */
    var photoUri: Uri? = null

    /** The uri of the original photo, kept when the photo is copied into storage. */
    var originalUri: Uri? = null

    /** The encoded photo, when it was read as bytes. */
    var photoBytes: ByteArray? = null

    var isNewLandscape = false

    /** True once the photo is loaded at full quality. */
    var isOriginalLoaded = false

    /** A masked photo that must be kept (and saved) rather than dropped. */
    var backupRequired = false

    /** A preview is not saved as a landscape. */
    var isPreview = false

    /** The source photo is removed once the landscape is saved. */
    var isAutoSave = false
        private set

    /** The eraser's undo history, null when there is nothing to undo. */
    var undoState: Any? = null

    var selectMode = false
    var isForward = false
    var isFinished = false

    // The names the editor and the savers use for the same values.
    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) {
            landscapeInfo = value
        }
    val previous: PhotoData?
        get() = source
    val parent: PhotoData?
        get() = source
    val document: LandscapeInfo?
        get() = landscapeInfo
    var uri: Uri?
        get() = photoUri
        set(value) {
            photoUri = value
        }
    val bitmap: Bitmap?
        get() = photo
    val image: Bitmap?
        get() = photo
    val photoBitmap: Bitmap?
        get() = photo
    val pictureBitmap: Bitmap?
        get() = photo
    val maskBitmap: Bitmap?
        get() = mask
    val width: Int
        get() = photo?.width ?: 0
    val height: Int
        get() = photo?.height ?: 0

    /** The photo comes from a content uri (a document), not a file. */
    val isUriStorage: Boolean
        get() = photoUri?.scheme == "content"

    fun setAutoSave(value: Boolean) {
        isAutoSave = value
    }

    fun hasSky(): Boolean = mask != null

    fun isInvalid(): Boolean = photo?.isRecycled == true

    /** A channel (0 alpha, 1 red, 2 green, 3 blue) of a photo pixel, 0 outside the photo. */
    fun getPixel(x: Int, y: Int, channel: Int): Int {
        val photo = photo ?: return 0
        if (x < 0 || y < 0 || x >= photo.width || y >= photo.height) return 0
        return photo.getPixel(x, y) shr (8 * (3 - channel)) and 0xFF
    }

    fun releaseMask() {
        mask?.recycle()
        mask = null
    }

    /** The sky is put back: the mask and its undo history go. */
    fun resetMask() {
        releaseMask()
        undoState = null
    }

    /** The photo and mask are handed on (to the sky eraser's drawing): this data no longer holds them. */
    fun recycle() {
        photo = null
        mask = null
    }

    /** Drops what this photo data holds of its own; the photo may be shared with a copy. */
    fun dispose() {
        resetMask()
        photoBytes = null
    }

    override fun toString(): String = "PhotoData(${landscapeInfo?.id}, uri=$photoUri, scale=$scale)"

    override fun describeContents(): Int = 0

    /** Only where the photo comes from is kept; the photo is loaded again. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeInfo?.id)
        dest.writeParcelable(photoUri, flags)
        dest.writeParcelable(originalUri, flags)
        dest.writeInt(if (isNewLandscape) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            val id = parcel.readString()
            val data = PhotoData(id?.let { LandscapeInfo(it) })
            data.photoUri = parcel.readParcelable(Uri::class.java.classLoader)
            data.originalUri = parcel.readParcelable(Uri::class.java.classLoader)
            data.isNewLandscape = parcel.readInt() == 1
            return data
        }

        override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)
    }
}
