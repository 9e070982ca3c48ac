/*
 * Tests for LandscapeUrlParser.parseLandscapeUrl. A numeric landscape keeps its address, a named
 * one becomes a "com.yowindow." id, the number after "#commento-" becomes the subtitle, and a URL
 * without it throws IllegalStateException.
 */
package app.debug

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeUrlParserTest {

    @Test
    fun numericLandscapeUrlKeepsItsAddressAndTheCommentId() {
        // The "?x=1" query and the fragment are dropped from the title.
        val texts = LandscapeUrlParser.parseLandscapeUrl("https://landscapes.example/l/123?x=1#commento-42")
        assertEquals("https://landscapes.example/l/123", texts.title)
        assertEquals("42", texts.subtitle)
    }

    @Test
    fun namedLandscapeBecomesItsLandscapeId() {
        val texts = LandscapeUrlParser.parseLandscapeUrl("https://landscapes.example/l/village#commento-7")
        assertEquals("com.yowindow.village", texts.title)
        assertEquals("7", texts.subtitle)
    }

    @Test(expected = IllegalStateException::class)
    fun urlWithoutCommentIsRefused() {
        LandscapeUrlParser.parseLandscapeUrl("https://landscapes.example/l/123")
    }
}
