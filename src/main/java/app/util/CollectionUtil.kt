package app.util

/**
 * Finding in lists by a condition object.
 */
object CollectionUtil {
    /**
     * A test of one item: find sets item, then asks isMatch.
     */
    abstract class Condition<T> {
        var item: T? = null

        abstract fun isMatch(): Boolean
    }

    /**
     * A condition named as a support test: an item matches when it is supported.
     */
    abstract class ItemCheck<T> : Condition<T>() {
        abstract fun isSupported(): Boolean

        override fun isMatch(): Boolean = isSupported()
    }

    /** The first item of the list that matches; null for none or no list. */
    @JvmStatic
    fun <T> find(list: List<T>?, condition: Condition<T>): T? {
        if (list == null) return null
        for (element in list) {
            condition.item = element
            if (condition.isMatch()) return element
        }
        return null
    }

    @JvmStatic
    fun <T> firstMatch(list: List<T>?, condition: Condition<T>): T? = find(list, condition)
}
