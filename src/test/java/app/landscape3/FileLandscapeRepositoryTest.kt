/*
 * Writes three files into the folder Disk.getStorageDir(4) returns and gives two of them distinct
 * modification times. It then checks that FileLandscapeRepository lists only those two, newer
 * first, compared by file name.
 */
package app.landscape3

import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.Disk
import java.io.File

/**
 * The recent landscapes are the files of the imported-landscapes folder, newest first, hidden
 * files left out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileLandscapeRepositoryTest {
    @Test
    fun recentLandscapesAreListedNewestFirst() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val dir = Disk.getStorageDir(4)
        dir.mkdirs()
        File(dir, "old.yla").apply { writeText("a"); setLastModified(1_000_000L) }
        // 2_000_000 ms is later than 1_000_000 ms, so new.yla must come first; writeText creates
        // each file before setLastModified runs, because a time cannot be set on a file that does
        // not exist.
        File(dir, "new.yla").apply { writeText("b"); setLastModified(2_000_000L) }
        File(dir, ".hidden").writeText("c")

        val items = FileLandscapeRepository("recent").loadItems()
        assertEquals(listOf("new.yla", "old.yla"), items.map { File(it.landscapeId).name })
    }
}
