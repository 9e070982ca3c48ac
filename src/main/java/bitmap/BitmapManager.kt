package bitmap

/**
 * The debug register of live bitmaps that the texture manager and the host report on (what is still
 * alive when the landscape is disposed). Nothing in the app registers bitmaps, so it is off and
 * empty.
 */
object BitmapManager {
    private val items = LinkedHashMap<String, String>()

    fun isEnabled(): Boolean = false

    @Synchronized
    fun hasItems(): Boolean = items.isNotEmpty()

    @Synchronized
    fun itemsInfo(): String = items.entries.joinToString("\n") { "${it.key}: ${it.value}" }

    fun describe(): String = "count=${items.size}\n" + itemsInfo()
}
