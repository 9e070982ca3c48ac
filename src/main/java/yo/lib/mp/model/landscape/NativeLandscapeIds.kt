package yo.lib.mp.model.landscape

/** Ids of the landscapes built into the app (see NativeLandscapeInfos), e.g. "com.yowindow.town". */
object NativeLandscapeIds {
    private const val PREFIX = "com.yowindow."

    @JvmField
    val IDS = arrayOf(
        "com.yowindow.village", "com.yowindow.village2", "com.yowindow.town", "com.yowindow.americana",
        "com.yowindow.station", "com.yowindow.valley", "com.yowindow.seaside", "com.yowindow.airport",
        "com.yowindow.oriental", "com.yowindow.ocean", "com.yowindow.sky",
    )

    @JvmStatic
    fun isNative(id: String?): Boolean = id != null && IDS.contains(id)

    /** The short id: "com.yowindow.town" gives "town". */
    @JvmStatic
    fun findShortId(id: String): String {
        check(id.startsWith(PREFIX)) { "not a native landscape id: $id" }
        return id.substring(PREFIX.length)
    }
}
