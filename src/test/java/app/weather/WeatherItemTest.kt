package app.weather

import android.app.Application
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * A reported weather's icon is found by its drawable's name, also where the device writes numbers in its own digits.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherItemTest {
    @Test
    fun theIconIsFoundUnderAPersianLocale() {
        val context = RuntimeEnvironment.getApplication()
        val item = WeatherItem("clear")
        val before = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("fa"))
        try {
            assertNotEquals(0, item.resolveBitmapId(context))
        } finally {
            Locale.setDefault(before)
        }
    }
}
