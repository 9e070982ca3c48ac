package collection

import kotlin.concurrent.thread

object ListUtils {
    /**
     * One piece of work run for each item of a list; item holds the one being worked on.
     */
    abstract class ItemTask<T : Any> {
        lateinit var item: T
            internal set

        abstract fun run()
    }

    /**
     * Runs the task for each item, in order, on a thread of its own; the list is copied first.
     */
    fun <T : Any> forEachAsync(items: List<T>, task: ItemTask<T>) {
        val copy = ArrayList(items)
        thread(name = "ListUtils.forEachAsync") {
            for (item in copy) {
                task.item = item
                task.run()
            }
        }
    }
}
