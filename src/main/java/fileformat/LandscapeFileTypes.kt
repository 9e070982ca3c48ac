package fileformat

/**
 * What kind of file the organizer was given to open, from its name: a landscape (.yla) or a photo.
 */
object LandscapeFileTypes {
    enum class Type {
        LANDSCAPE, IMAGE;

        fun isLandscape(): Boolean = this == LANDSCAPE
    }

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "heic")

    /**
     * Null for a name with another or no extension.
     */
    fun detect(uri: String): Type? {
        val name = uri.substringBefore('?').substringAfterLast('/').lowercase()
        val extension = name.substringAfterLast('.', "")
        return when {
            extension == "yla" -> Type.LANDSCAPE
            extension in IMAGE_EXTENSIONS -> Type.IMAGE
            else -> null
        }
    }
}
