/*
 * Tracks a waiting strip of a street spanning x1..x2 and z1..z2, with the men standing in it and
 * the locations reserved in it. Both lists are kept sorted by x. New spots come from merging the
 * two lists, finding the widest free stretch along x and picking a random point inside it. A
 * shared listener removes a man from the strip once he is disposed.
 */
package yo.lib.gl.town.waitarea

import app.common.DebugFlags
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import kotlin.math.max

class WaitArea(val streetLife: StreetLife,
               val street: Street,
               val x1: Float = 0f,
               val z1: Float = 0f,
               val x2: Float = 0f,
               val z2: Float = 0f) {

    var maxSaturation = 4.5f
    private val men = arrayListOf<Man>()
    private val reservedLocations = arrayListOf<WaitAreaLocation>()

    /**
     * With debug marks on, a marker as wide as the strip is placed at its front edge z1.
     */
    init {
        if (DebugFlags.showMarks) {
            val projection = streetLife.view.projector
            val y = projection.projectY(0f, z1)
            val part = MarkPart("mark" + x1)
            part.vectorX = x1 / streetLife.vectorScale
            part.vectorY = y / streetLife.vectorScale
            part.vectorWidth = (x2 - x1) / streetLife.vectorScale
            streetLife.add(part)
        }
    }

    /**
     * The insert index is the count of men with a smaller x. For xs [2,5,9], a new x of 6 goes in
     * at index 2. An equal x goes before the existing ones.
     */
    private fun addXSorted(man: Man) {
        var insertAfterIndex = 0
        var i = 0
        for (m in men) {
            i++
            if (m.x < man.x) insertAfterIndex = i
        }
        men.add(insertAfterIndex, man)
    }

    // Merges men and reserved locations (both sorted by x) to find the widest free gap
    private fun findVacantX(): Float {
        var leftX = x1
        var rightX: Float
        val manIterator = men.iterator()
        val locationIterator = reservedLocations.iterator()
        var leftMan: Man? = null
        var leftLocation: StreetLocation? = null

        var maxFreeSpace = 0f
        var maxFreeSpaceX = x1

        // Loop guard: the 1000th pass throws IllegalStateException through check(false).
        var lockCounter = 1000

        while (leftMan != null || leftLocation != null || manIterator.hasNext() || locationIterator.hasNext()) {
            lockCounter--
            if (lockCounter == 0) check(false)
            if (leftMan == null && manIterator.hasNext()) leftMan = manIterator.next()
            if (leftLocation == null && locationIterator.hasNext()) leftLocation = locationIterator.next()
            if (leftMan != null) {
                if (leftLocation != null) {
                    if (leftMan.x < leftLocation.x) {
                        rightX = leftMan.x
                        leftMan = null
                    } else {
                        rightX = leftLocation.x
                        leftLocation = null
                    }
                } else {
                    rightX = leftMan.x
                    leftMan = null
                }
            } else {
                rightX = checkNotNull(leftLocation).x
                leftLocation = null
            }

            // Example: with x1=0, x2=100, a man at 30 and a location at 60, the gaps are 30 and
            // 30, then 40 after the loop. The widest gap starts at 60. On a tie the first gap
            // wins, because the test is strictly greater.
            val freeSpace = rightX - leftX
            if (freeSpace > maxFreeSpace) {
                maxFreeSpace = freeSpace
                maxFreeSpaceX = leftX
            }
            leftX = rightX
        }

        val freeSpace = x2 - leftX
        if (freeSpace > maxFreeSpace) {
            maxFreeSpace = freeSpace
            maxFreeSpaceX = leftX
        }
        val projection = streetLife.view.projector
        // The person width scales with the projector's zoom at the front depth z1.
        val personWidth = projection.getZoomFactor(z1) * 13.65f

        // The point keeps one person width clear of the gap's left end. For example, left=60,
        // gap=40, width=10 gives 70 plus up to 20. A gap narrower than two widths always yields
        // left plus one width.
        return maxFreeSpaceX + personWidth + RandomSource.Random.nextFloat() * max(0f, maxFreeSpace - personWidth * 2)
    }

    fun add(man: Man) {
        addXSorted(man)
        // The man is subscribed so that his disposal removes him from the area.
        man.onDisposed.add(onManDisposed)
    }

    /**
     * Unsubscribes every man without disposing him and drops all reservations.
     */
    fun dispose() {
        for (m in men) {
            detachMan(m)
        }
        men.clear()
        reservedLocations.clear()
    }

    fun disposeAllMen() {
        // The listener is detached before dispose, so onManDisposed cannot call remove and change
        // men while it is being iterated.
        for (m in men) {
            detachMan(m)
            m.dispose()
        }
        men.clear()
    }

    private val onManDisposed = object: EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            val man = checkNotNull(event).actor as Man
            remove(man)
        }

    }

    /**
     * x comes from the widest free gap and z is random in z1..z2. Nothing is reserved here.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtil.randomBetween(z1, z2)
        return result
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtil.randomBetween(z1, z2)
        return result
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    /**
     * Uses the same sorted insert as addXSorted, which keeps the list ordered for the merge in
     * findVacantX.
     */
    fun reserveLocation(newLocation: WaitAreaLocation) {
        var insertAtIndex = 0
        var i = 0
        for (loc in reservedLocations) {
            i++
            if (loc.x < newLocation.x) insertAtIndex = i
        }
        reservedLocations.add(insertAtIndex, newLocation)

    }

    private fun detachMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

}
