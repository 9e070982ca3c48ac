package actionmenu

import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The landscape grids' columns: as many 120 dp items as the phone's width holds, each a column's share of the width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class GridSizerTest {
    @Test
    fun aPhoneGridHasThreeColumnsOfAThirdOfTheWidth() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.init("yo.app", context)
        // 411 dp less twice the 8 dp padding holds 3.29 items of 120 dp
        assertEquals(3, GridSizer.getColumnCount(context))
        assertEquals(context.resources.displayMetrics.widthPixels / 3, GridSizer.getItemSize(context))
    }
}
