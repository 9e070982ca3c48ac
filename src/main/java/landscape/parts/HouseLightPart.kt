/*
 * Tints a cafe house sprite at distance 225, using the light transform at night and the body
 * transform otherwise. Night is read from the house's cafeRoom lights. The part subscribes to
 * their changeEvent between attach and detach, repaints fully on full context changes and retints
 * on light changes.
 */
package landscape.parts

import app.town.houses.CafeHouse
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseLightPart(path: String, private val house: CafeHouse) : LandscapePart(path) {
    /**
     * The listener is kept in a field so that doDetach removes the same instance.
     */
    private val houseListener = EventListener<Event> {
        update()
    }

    private fun updateLight() {
        val isNight = house.cafeRoom.lights.isNight
        val bodyTransform = stage.bodyTransform
        val lightTransform = stage.lightTransform
        var dob = checkNotNull(dob)
        // Both transforms are tinted on every call because the light one also serves the snow at
        // night.
        LandscapeContext.applyTint(context, bodyTransform, 225f, null)
        LandscapeContext.applyTint(context, lightTransform, 225f, "light")
        // If a "snow" child exists, snow and "body" are colored separately. Otherwise the single
        // transform goes on the whole object.
        if (dob is DisplayContainer) {
            container.getChildByNameOrNull("snow")?.let { snowDob ->
                if (isNight) {
                    // At night the snow takes the light transform, so the lit snow matches the
                    // house.
                    snowDob.setColorTransform(lightTransform)
                } else {
                    val snowTransform = stage.snowTransform
                    LandscapeContext.applyTint(context, snowTransform, 225f, "snow")
                    snowDob.setColorTransform(snowTransform)
                }
                // From here on "body" becomes the target of the night or day choice below.
                dob = container.getChildByName("body")
            }
        }

        if (isNight) {
            dob.setColorTransform(lightTransform)
        } else {
            dob.setColorTransform(bodyTransform)
        }
    }

    override fun doAttach() {
        house.cafeRoom.lights.changeEvent.add(houseListener)
        update()
    }

    override fun doDetach() {
        house.cafeRoom.lights.changeEvent.remove(houseListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Returning after update keeps updateLight from running twice.
        if (delta.fullChange) {
            update()
            return
        }
        if (delta.lightChange) {
            updateLight()
        }
    }

    private fun update() {
        updateLight()
    }

    override fun doInit() {
        setDistance(225f)
    }
}
