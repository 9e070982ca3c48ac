/*
 * A DiskLruCache entry whose lockingSourceCount is 2 is read through two LockingSources. The entry
 * is removed while both are open, and its file is deleted only when the second source closes.
 */
package app.diskcache

import java.nio.file.Files
import okio.Buffer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LockingSourceTest {

    @Test
    fun aRemovedEntryGoesOnlyWhenItsLastSourceCloses() {
        val dir = Files.createTempDirectory("disklru").toFile()
        val cache = DiskLruCache(dir, 1)
        val entry = cache.Entry("k")
        val file = entry.cleanFiles[0]
        file.writeText("v")
        // The count is set by hand to match the two sources built below.
        entry.lockingSourceCount = 2
        val first = LockingSource(Buffer(), cache, entry)
        val second = LockingSource(Buffer(), cache, entry)

        cache.removeEntry(entry)
        first.close()
        // A second close of the same source does not count down again, so the file survives.
        first.close()
        assertTrue(file.exists())

        second.close()
        assertFalse(file.exists())
        dir.deleteRecursively()
    }
}
