/*
 * Most tests build a LocationManager and change one field at a time, checking after each change
 * what home and the selection resolve to. Changes are committed with apply, which delivers a
 * LocationManagerDelta to the onChange listeners. The database test saves through one manager,
 * waits for its write transaction, drops London from the info collection and loads a second
 * manager to see both state and info come back. waitFor idles the host until the given task
 * finishes.
 */
package yo.lib.mp.model.location

import yo.host.HostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import app.common.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task

/**
 * Which location is home and which one is shown: the fixed home, the geo-location while it is on,
 * the IP location, and the default while nothing is known; the state and the locations kept in options.db.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationManagerTest {

    @Test
    fun homeIsTheGeoLocationWhileOnElseTheFixedHomeElseTheIpLocationElseTheDefault() {
        val manager = LocationManager()
        // A new manager with nothing set resolves home to DEFAULT_HOME_ID.
        assertEquals(LocationManager.DEFAULT_HOME_ID, manager.resolveHomeId())

        // A stored state with the location the server found for the device's IP address.
        manager.repository.readJson(JsonUtil.parseObject("""{"ipLocationId":"2643743"}""")!!)
        // The stored IP location id 2643743 comes back with the "gn:" prefix added.
        assertEquals("gn:2643743", manager.resolveHomeId())

        manager.fixedHomeId = "gn:2950159"
        // A fixed home outranks the IP location, and the "#home" alias resolves to the same id.
        assertEquals("gn:2950159", manager.resolveHomeId())
        assertEquals("gn:2950159", manager.resolveId("#home"))

        manager.geoLocationInfo.locationId = "gn:2988507"
        // Without geo-location on, the last geo-location does not count.
        assertEquals("gn:2950159", manager.resolveHomeId())
        manager.isGeoLocationOn = true
        // Once geo-location is on, its location id outranks the fixed home.
        assertEquals("gn:2988507", manager.resolveHomeId())
        assertEquals("gn:2988507", manager.resolveId("#home"))
    }

    @Test
    fun selectingAnotherLocationMakesItRecentAndTellsTheListeners() {
        val manager = LocationManager()
        manager.fixedHomeId = "gn:2950159"
        manager.apply()
        val deltas = ArrayList<LocationManagerDelta>()
        // Each change event is cast to a DeltaEvent carrying a LocationManagerDelta; the test
        // expects exactly one event for the selection.
        manager.onChange.add { deltas.add((it as DeltaEvent).delta as LocationManagerDelta) }

        // An id without the "gn:" prefix is accepted and stored with the prefix; the selected
        // place also joins the recent list.
        manager.selectLocation("2643743")
        manager.apply()
        assertEquals("gn:2643743", manager.selectedId)
        assertTrue(manager.hasRecent("gn:2643743"))
        assertTrue(deltas.single().selection)

        // Home is not a recent location, and following home selects "#home".
        manager.selectLocation("gn:2950159", followHome = true)
        // Following home stores the HOME alias as the selected id instead of the home's own id,
        // and resolveId turns the alias back into that id.
        assertEquals(LocationManager.HOME, manager.selectedId)
        assertFalse(manager.hasRecent("gn:2950159"))
        assertEquals("gn:2950159", manager.resolveId(manager.selectedId))
    }

    @Test
    fun stateAndLocationsAreSavedInTheDatabaseAndLoadedBack() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val london = LocationInfo.parseJsonString(
            """{"landscape":"com.yowindow.town","server":{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""
        )
        LocationInfoCollection.put(london)
        val manager = LocationManager()
        manager.start()
        // The fixed home and the selection are changed after start, so apply must write them; the
        // repository's write transaction is awaited before London is removed.
        manager.fixedHomeId = "gn:2950159"
        manager.selectLocation("2643743")
        manager.apply()
        waitFor(manager.repository.writeTransactionTask)
        // London is removed from the collection, so the second manager's load must bring its info
        // back from the database, landscape id included.
        LocationInfoCollection.remove("gn:2643743")

        val loaded = LocationManager()
        loaded.loadTask.start()
        waitFor(loaded.loadTask)
        assertTrue(loaded.loadTask.isSuccess)
        assertEquals("gn:2950159", loaded.fixedHomeId)
        assertEquals("gn:2643743", loaded.selectedId)
        assertTrue(loaded.hasRecent("gn:2643743"))
        val info = LocationInfoCollection.get("gn:2643743")
        assertEquals("London", info.serverInfo.name)
        assertEquals("com.yowindow.town", info.landscapeId)
    }

    @Test
    fun aStoredDistrictWithoutItsCityDoesNotStopTheOtherLocationsLoading() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        val district = LocationInfo.parseJsonString(
            """{"server":{"id":"gn:6545173","name":"Westminster","city":"gn:2643743","latitude":"51.5","longitude":"-0.13","e_time_zone":"00:00"}}"""
        )
        // The district's city is not in the collection, so the district is left out, while
        // gn:2640729 must still resolve to Oxford.
        LocationManager().loadTask.addLocationInfos(hashMapOf("gn:6545173" to district))
        assertEquals(null, LocationInfoCollection.getOrNull("gn:6545173"))
        assertEquals("Oxford", LocationInfoCollection.get("gn:2640729").serverInfo.name)
    }

    /**
     * If idleUntil returns before the task has finished, the assertion fails here instead of in a
     * later check.
     */
    private fun waitFor(task: Task) {
        HostStart.idleUntil { task.isFinished }
        assertTrue(task.isFinished)
    }
}
