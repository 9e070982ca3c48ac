/*
 * Checks Projection2 in both directions: a world point is projected and the screen point mapped
 * back. A NaN focal, or disabled projection and view, passes x and y through unchanged.
 */
package app.gl

import org.junit.Assert.assertEquals
import org.junit.Test

class Projection2Test {
    private fun projection() = Projection2().apply {
        setFocal(100f)
        setOriginX(50f)
        setOriginY(20f)
        setEyeDistance(10f)
    }

    @Test
    fun projectsWorldPointAndBack() {
        val p = projection()
        val screen = p.project(Vec3(30f, 5f, 200f))
        // x = origin 50 + focal 100 * 30 / depth 200 = 50 + 15 = 65.
        assertEquals(65f, screen.x, 1e-4f)
        assertEquals(27.5f, screen.y, 1e-4f)
        assertEquals(30f, p.toLocalX(screen.x, 200f), 1e-4f)
        assertEquals(5f, p.toLocalY(screen.y, 200f), 1e-4f)
    }

    @Test
    fun nanFocalOrDisabledProjectionPassesThrough() {
        val p = projection()
        p.setFocal(Float.NaN)
        val screen = p.project(Vec3(30f, 5f, 200f))
        assertEquals(30f, screen.x, 0f)
        assertEquals(5f, screen.y, 0f)
        val q = projection()
        q.setProjectionEnabled(false)
        q.setViewEnabled(false)
        assertEquals(30f, q.projectX(30f, 200f), 0f)
        assertEquals(5f, q.projectY(5f, 200f), 0f)
    }
}
