/*
 * Runs the options database against an Android SQLite driver under Robolectric, with a fresh
 * driver and database built from the schema for each test and the driver closed after it. The
 * tests check that a key in the JSON map keeps only its last write. They also check that a
 * landscape row reads back column for column and is removed by its key, and that a transaction
 * whose block throws leaves no row behind.
 */
package options

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OptionsDatabaseTest {
    /**
     * A null database name gives SQLDelight's Android driver an in-memory database, so each test
     * starts empty.
     */
    private val driver = AndroidSqliteDriver(OptionsDatabase.schema, RuntimeEnvironment.getApplication(), null)
    private val db = OptionsDatabase.create(driver)

    @After
    fun tearDown() {
        driver.close()
    }

    @Test
    fun optionsAreSavedAndReadBack() {
        db.transaction {
            db.jsonMapQueries.insert("location", "{\"fixedHomeId\":\"gn:1\"}")
            db.jsonMapQueries.insert("location", "{\"fixedHomeId\":\"gn:2\"}")
            db.locationQueries.insert("gn:2", "{\"server\":{\"id\":\"gn:2\"}}")
        }
        // executeAsOne throws when more than one row matches, so passing shows that the second
        // insert under "location" replaced the first rather than adding a row.
        assertEquals("{\"fixedHomeId\":\"gn:2\"}", db.jsonMapQueries.get("location").executeAsOne().json)
        assertNull(db.jsonMapQueries.get("landscape").executeAsOneOrNull())
        assertEquals(listOf(LocationRecord("gn:2", "{\"server\":{\"id\":\"gn:2\"}}")), db.locationQueries.selectAll().executeAsList())
    }

    @Test
    fun landscapeRowKeepsEveryColumn() {
        db.landscapeQueries.insert(
            "com.yowindow.town", 1, 0, 2, 1, null, "{\"scale\":2.0}", null, 77, 7, 0, 1234,
            "{\"likes\":3}", "[]", null, 0, 5, 99,
        )
        val r = db.landscapeQueries.all().executeAsOne()
        assertEquals(
            LandscapeRecord("com.yowindow.town", 1, 0, 2, 1, null, "{\"scale\":2.0}", null, 77, 7, 0, 1234, "{\"likes\":3}", "[]", null, 0, 5, 99),
            r,
        )
        db.landscapeQueries.delete("com.yowindow.town")
        assertEquals(0, db.landscapeQueries.all().executeAsList().size)
    }

    @Test
    fun failedTransactionLeavesNothing() {
        try {
            // A SQLDelight transaction rolls back when its block throws and then rethrows, which
            // the empty catch takes so the count below can be checked.
            db.transaction {
                db.appdataFileQueries.insert("landscape/a.jpg", "2026-12-21T00:00:00Z")
                throw IllegalStateException("boom")
            }
        } catch (e: IllegalStateException) {
        }
        assertEquals(0, db.appdataFileQueries.selectAll().executeAsList().size)
    }
}
