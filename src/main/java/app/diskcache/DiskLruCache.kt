package app.diskcache

import java.io.File

/**
 * A cache of files under directory: an entry a key, with valueCount files each. An entry that is
 * removed while sources are still open on it or an editor writes it becomes a zombie, and goes
 * when the last of them lets it go.
 */
class DiskLruCache(private val directory: File, private val valueCount: Int) {

    inner class Entry(val key: String) {
        val cleanFiles = List(valueCount) { File(directory, "$key.$it") }
        val dirtyFiles = List(valueCount) { File(directory, "$key.$it.tmp") }
        var currentEditor: Editor? = null

        /** The sources open on the entry's files (LockingSource). */
        var lockingSourceCount = 0

        /** Removed, but kept until its open sources are closed. */
        var zombie = false
    }

    inner class Editor(val entry: Entry) {
        init {
            entry.currentEditor = this
        }

        /**
         * Drops what this editor wrote: its files go and it edits the entry no more.
         */
        fun detach() {
            if (entry.currentEditor != this) return
            entry.dirtyFiles.forEach { it.delete() }
            entry.currentEditor = null
            if (entry.zombie) removeEntry(entry)
        }
    }

    /**
     * Deletes the entry's files, or only marks it a zombie while it is still read or written.
     */
    @Synchronized
    fun removeEntry(entry: Entry): Boolean {
        if (entry.lockingSourceCount > 0 || entry.currentEditor != null) {
            entry.zombie = true
            return true
        }
        entry.cleanFiles.forEach { it.delete() }
        return true
    }
}
