package app.refcount

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class RefCount(
    //initial count; the field is looked up by name "a" in countUpdater
    @Volatile
    private var a: Int
) {
    fun retain(): Int {
        val count = countUpdater.incrementAndGet(this)
        // Listeners get the old and new counts, e.g. 1 → 2.
        SkyModelDelta.getListener().onCountChanged(this, count - 1, count)
        return count
    }

    override fun toString(): String {
        return a.toString()
    }

    companion object {
        /**
         * AtomicIntegerFieldUpdater needs a volatile Int field. Renaming or retyping it makes this
         * lookup throw when the companion is initialized.
         */
        private val countUpdater = AtomicIntegerFieldUpdater.newUpdater(
            RefCount::class.java, "a")
    }
}
