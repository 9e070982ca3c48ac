package yo.lib.mp.model.location

/**
 * Location ids: GeoNames ids are kept as "gn:NUMBER"; aliases such as "#home" and other ids stay as
 * they are.
 */
object LocationId {
    private const val GN = "gn:"

    @JvmStatic
    fun normalizeId(id: String?): String = normalizeIdOrNull(id) ?: throw IllegalStateException("id is null")

    @JvmStatic
    fun normalizeIdNotNull(id: String?): String = normalizeId(id)

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        if (id == null) return null
        if (id.isNotEmpty() && id.all { it.isDigit() }) return GN + id
        return id
    }

    @JvmStatic
    fun stripGn(id: String): String = if (id.startsWith(GN)) id.substring(GN.length) else id

    @JvmStatic
    fun stripGnOrNull(id: String?): String? = id?.let { stripGn(it) }

    /** The numeric part of a GeoNames id, or 0 when there is none. */
    @JvmStatic
    fun getLong(id: String?): Long = stripGnOrNull(id)?.toLongOrNull() ?: 0L
}
