package app.editor

import android.app.Application
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A photo turned by its orientation and fitted to the screen's width: turned sideways it is as
 * wide as the screen and sits on its bottom edge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatrixUtilsTest {

    private fun fitted(orientation: Int): RectF {
        val m = Matrix()
        MatrixUtils.fitToWidthRotated(400, 300, Rect(0, 0, 600, 1000), orientation, m)
        val r = RectF(0f, 0f, 400f, 300f)
        m.mapRect(r)
        return r
    }

    @Test
    fun turnedPhotoFillsTheWidthOnTheBottomEdge() {
        val upright = fitted(0)
        assertEquals(RectF(0f, 550f, 600f, 1000f).toShortString(), upright.toShortString())

        val sideways = fitted(90)
        assertEquals(RectF(0f, 200f, 600f, 1000f).toShortString(), sideways.toShortString())

        val other = fitted(270)
        assertEquals(RectF(0f, 200f, 600f, 1000f).toShortString(), other.toShortString())
    }
}
