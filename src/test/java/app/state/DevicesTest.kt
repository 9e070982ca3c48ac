/*
 * Checks how Devices classes the screen under Robolectric's size qualifiers: normal is a mobile
 * phone, xlarge a tablet, and a television a limited device that is neither tablet nor mobile.
 */
package app.state

import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicesTest {

    @Before
    fun setUp() {
        // Each test's @Config qualifiers shape the configuration of this application.
        AppContext.application = RuntimeEnvironment.getApplication()
    }

    @Test
    @Config(qualifiers = "normal")
    fun aNormalScreenIsAPhone() {
        assertTrue(Devices.isPhone())
        assertFalse(Devices.isTablet())
        assertTrue(Devices.isMobileDevice())
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aLargeScreenIsATablet() {
        assertTrue(Devices.isTablet())
        assertFalse(Devices.isPhone)
    }

    @Test
    @Config(qualifiers = "large-television")
    fun aTelevisionIsNeitherAndLimited() {
        assertTrue(Devices.isTv())
        assertFalse(Devices.isTablet())
        assertFalse(Devices.isMobileDevice())
        assertTrue(Devices.isLimitedDevice())
    }
}
