/*
 * Stores two locations in LocationInfoCollection, each pointing at a landscape id. It runs
 * updateLandscapeReferences with a map from old to new ids, then reads both locations back by
 * their server ids.
 */
package app.viewitems

import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

/** Migrated landscape ids replace the old ones that saved locations point at; others stay. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeReferenceUpdaterTest {
    @Test
    fun locationsPointAtTheMigratedLandscape() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val moved = LocationInfo.parseJsonString(
            """{"server":{"id":"gn:2988507","name":"Paris","path":"3017382/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""
        )
        // This id is the map's key, so the check expects its new id in its place.
        moved.landscapeId = "file:///old/landscape"
        LocationInfoCollection.put(moved)
        val kept = LocationInfo.parseJsonString(
            """{"server":{"id":"gn:2950159","name":"Berlin","path":"2921044/2950159","latitude":"52.52","longitude":"13.40","e_time_zone":"01:00"}}"""
        )
        // This id is not in the map, so it stays as it is.
        kept.landscapeId = "com.yowindow.village"
        LocationInfoCollection.put(kept)

        // Each entry maps an old landscape id to the one that replaces it.
        LandscapeReferenceUpdater.updateLandscapeReferences(mapOf("file:///old/landscape" to "content://new/landscape"))

        assertEquals("content://new/landscape", LocationInfoCollection.get("gn:2988507").landscapeId)
        assertEquals("com.yowindow.village", LocationInfoCollection.get("gn:2950159").landscapeId)
    }
}
