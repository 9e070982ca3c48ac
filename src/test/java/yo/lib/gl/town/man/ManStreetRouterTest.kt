package yo.lib.gl.town.man

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * A man's way across the town's map: along his street to an avenue, up the avenue and along the
 * target street; the car street that the avenue also crosses stays off his route.
 */
class ManStreetRouterTest {

    private class Map : StreetLife("streetLife") {
        init {
            vectorScale = 1f
            // The town's pavements at 805 and 940, the road between them, one avenue across all three.
            initMap(
                arrayOf<Road>(
                    Street(0f, 1200f, 805f),
                    CarStreet(260f, 1160f, 870f, 870f, arrayOf(StreetLane(2, 870f))),
                    Street(260f, 1160f, 940f),
                    Avenue(510f, 500f, 60f, 50f, 940f, 805f)
                ),
                arrayOf(Intersection(0, 0), Intersection(1, 0), Intersection(2, 0))
            )
        }
    }

    @Test
    fun manWalksToTheAvenueAndUpItToTheTargetStreet() {
        val map = Map()
        val start = StreetLocation().apply { road = map.streets[0]; x = 100f }
        val target = StreetLocation().apply { road = map.streets[2]; x = 1000f }

        val route = ManStreetRouter(map).buildRoute(start, target)

        assertEquals(listOf(map.streets[0], map.avenues[0], map.streets[2], map.streets[2]), route.map { it.road })
        assertSame(start, route.first())
        assertSame(target, route.last())
        // He sets off towards the avenue, which lies at larger x.
        assertEquals(2, start.direction)
    }
}
