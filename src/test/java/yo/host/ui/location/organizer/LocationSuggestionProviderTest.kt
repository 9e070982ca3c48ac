package yo.host.ui.location.organizer

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule

/** The system search asks the suggestion provider for a typed name and gets the locations found. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSuggestionProviderTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun query(text: String): List<List<String>> {
        val provider = Robolectric.setupContentProvider(GlobalLocationSuggestionProvider::class.java, "yo.app.search.global")
        // checkNotNull makes a null answer fail here; the unloaded test queries the provider
        // directly so that it can see that null.
        val cursor = checkNotNull(provider.query(Uri.parse("content://yo.app.search.global/search_suggest_query/$text"), null, null, null, null))
        val rows = ArrayList<List<String>>()
        while (cursor.moveToNext()) {
            // Column 0 is skipped; the tests read column 1 as the name, column 2 as the country
            // and column 3 as the marker "error" for nothing found.
            rows.add(listOf(cursor.getString(1), cursor.getString(2), cursor.getString(3)))
        }
        return rows
    }

    @Test
    fun typedNameGivesTheLocationsFound() {
        val rows = query("lond")
        assertEquals(listOf("London"), rows.map { it[0] })
        assertEquals("United Kingdom", rows[0][1])
    }

    @Test
    fun unknownNameGivesTheNothingFoundRow() {
        val rows = query("zzzz")
        assertEquals(listOf("error"), rows.map { it[2] })
    }

    @Test
    fun shortTextAsksNothing() {
        assertEquals(emptyList<List<String>>(), query("lo"))
    }
}

/** A query in a process whose model has not loaded (no location server named yet) answers without one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSuggestionProviderUnloadedTest {
    @Test
    fun queryBeforeTheModelLoadsAnswersNothing() {
        val provider = Robolectric.setupContentProvider(GlobalLocationSuggestionProvider::class.java, "yo.app.search.global")
        assertEquals(null, provider.query(Uri.parse("content://yo.app.search.global/search_suggest_query/lond"), null, null, null, null))
    }
}
