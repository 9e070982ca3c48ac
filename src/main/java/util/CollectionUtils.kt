package util

import random.RandomSource

/** List helpers. */
object CollectionUtils {
    /** The first element; the list must not be empty. */
    @JvmStatic
    fun <T> first(list: List<T>): T = list[0]

    @JvmStatic
    fun <T> asList(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    /** A filter under the name the organizer uses. */
    abstract class Matcher<T> : Filters.Filter<T>()

    /** The index of the first item the filter matches; -1 when none does or there is no list. */
    @JvmStatic
    fun <T> indexOf(list: List<T>?, filter: Filters.Filter<T>): Int {
        if (list == null) return -1
        for (i in list.indices) {
            if (filter.matches(list[i])) return i
        }
        return -1
    }

    /** One element picked at random with the given source; the list must not be empty. */
    @JvmStatic
    fun <T> pickRandom(list: List<T>, random: RandomSource): T = list[random.nextInt(list.size)]
}
