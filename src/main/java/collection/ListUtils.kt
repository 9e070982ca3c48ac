package collection

import app.common.App

object ListUtils {
    /**
     * Work done for one item of a list; item is the one it is run for.
     */
    abstract class ItemTask<T : Any> {
        lateinit var item: T

        abstract fun run()
    }

    /**
     * Runs the task for each item of a copy of the list, one after another, on the background
     * thread.
     */
    @JvmStatic
    fun <T : Any> forEachAsync(items: List<T>, task: ItemTask<T>) {
        val copy = ArrayList(items)
        App.getBackgroundThread().post {
            for (item in copy) {
                task.item = item
                task.run()
            }
        }
    }
}
