package util

/** List helpers. */
object CollectionUtils {
    /** The first element; the list must not be empty. */
    @JvmStatic
    fun <T> first(list: List<T>): T = list[0]

    @JvmStatic
    fun <T> asList(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
