/*
 * Applies a moment event by copying its moment into the GL moment model and reapplying it. When
 * the event's location id matches neither the current id nor the resolved id, any pending select
 * task is cancelled and the new location is selected.
 */
package yo.wallpaper

import app.host.MomentEvent
import text.StringUtils

class LocationApplier (private val controller: WallpaperController, private val event: MomentEvent): () -> Unit {
    override fun invoke() {
        val model = controller.engine.glModel.momentModel
        model.moment.assign(event.moment)
        model.invalidateAll()
        model.apply()
        val location = controller.engine.glModel.location
        if (!StringUtils.areEqual(location.id, event.locationId) && !StringUtils.areEqual(location.resolvedId, event.locationId)) {
            controller.selectTask?.cancel()
            controller.locationId = event.locationId
            controller.selectLocation(event.locationId, false)
        }
    }
}
