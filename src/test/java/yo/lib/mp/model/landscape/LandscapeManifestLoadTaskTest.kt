/*
 * StandInServerRule provides the landscape server for each test. The first test resolves a photo
 * landscape id for "640", runs the manifest load task until it finishes, and checks the entry in
 * the info collection. The other two tests need no server: they read manifest JSON directly, one
 * for the surprise menu and one through a serialize and read-back.
 */
package yo.lib.mp.model.landscape

import yo.host.HostStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import stubs.server.StandInServerRule

/**
 * A landscape's info card: the manifest of a landscape on the landscape server is downloaded to
 * the cache, read, and set on the landscape's info.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeManifestLoadTaskTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun aServerLandscapesManifestIsDownloadedAndSetOnItsInfo() {
        val id = LandscapeServer.resolvePhotoLandscapeId("640")
        val task = LandscapeManifestLoadTask(id)
        task.start()
        // idleUntil runs the host's loop until the task finishes; wasDownloaded confirms that the
        // manifest came from the server.
        HostStart.idleUntil { task.isFinished }
        assertTrue(task.isSuccess)
        assertTrue(task.wasDownloaded)
        val info = LandscapeInfoCollection.get(id)
        assertEquals("Landscape 640", info.manifest.name)
        assertTrue(info.defaultView.hasManifest)
        // The info's local path must equal the cache path that LandscapeServer resolves for the
        // same short id "640".
        assertEquals(LandscapeServer.resolveCachePath("640"), info.localPath)
    }

    @Test
    fun aSurpriseMenuItemWithoutAnEmojiIsRead() {
        val manifest = LandscapeManifest()
        manifest.readJson(JsonUtil.parseObject(
            """{"name":"Lake","type":"picture","surpriseMenuUi":[{"id":"boat","label":"Boat"},{"id":"kite","label":"Kite","emoji":"K"}]}"""
        )!!)
        val items = checkNotNull(manifest.surpriseMenuUi).children
        assertEquals(listOf("boat", "kite"), items.map { it.id })
        // The first item has no emoji key, so its emoji stays null while the item itself is still
        // read.
        assertNull(items[0].emoji)
    }

    @Test
    fun depthAndParallaxSurviveASavedManifest() {
        val manifest = LandscapeManifest()
        manifest.readJson(JsonUtil.parseObject(
            """{"name":"Lake","depth":{"nearMeters":50},"parallax":{"radiusFactor":{"x":2,"y":3}}}"""
        )!!)
        val read = LandscapeManifest()
        // Serializing and reading back into a fresh manifest must keep nearMeters at 50 and the
        // radius factor's y at 3.
        read.readJson(JsonUtil.parseObject(manifest.serializeToString())!!)
        assertEquals(50f, checkNotNull(read.defaultView.depthInfo).nearMeters, 0f)
        assertEquals(3f, checkNotNull(checkNotNull(read.defaultView.parallaxInfo).radiusFactor).y, 0f)
    }
}
