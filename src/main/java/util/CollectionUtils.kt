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

    /** One element picked at random with the given source; the list must not be empty. */
    @JvmStatic
    fun <T> pickRandom(list: List<T>, random: RandomSource): T = list[random.nextInt(list.size)]
}
