/*
 * Copies each field of a landscape selection result into an Intent under fixed extra keys, so the
 * receiving screen reads them back by the same keys.
 */
package app.landscape.ui

import android.content.Intent
import yo.lib.mp.model.ui.PritaVanResult

fun PritaVanResult.putResultExtras(intent: Intent) {
    intent.putExtra("selectedLandscapeId", selectedLandscapeId)
    intent.putExtra("extra_landscape_modified", isLandscapeModified)
    intent.putExtra("extra_landscape_name", landscapeName)
    intent.putExtra("extra_landscape_unlocked", isLandscapeUnlocked)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", isGalleryAndCameraButtonsDiscovery)
    intent.putExtra("extra_select_to_geo_location", selectToGeoLocation)
    intent.putExtra("extra_surprise_id", surpriseId)
}

/**
 * The same copy as a plain function, for callers that cannot use an extension.
 */
@JvmName("putResultExtrasOf")
fun putResultExtras(result: PritaVanResult, intent: Intent) = result.putResultExtras(intent)
