/*
 * Maps the string icon IDs used by menu items to drawable resource IDs through a fixed lookup
 * table.
 */
package app.debug

import yo.app.R

object MenuIcons {
    /** This object, for the Java callers' MenuIcons.instance. */
    @JvmField
    val instance: MenuIcons = this

    /**
     * Its keys are the only IDs that getIconResId accepts, so a new icon needs an entry here.
     */
    private val iconResIds: Map<String, Int> = mapOf(
        "location_city" to R.drawable.ic_location_city_grey_24dp,
        "landscape" to R.drawable.ic_landscape_gray600_24dp,
        "cloud_queue_grey" to R.drawable.ic_cloud_queue_grey_24dp,
        "map_grey" to R.drawable.ic_map_grey600_24dp,
        "radar_grey" to R.drawable.ic_radar_grey600_24dp,
        "settings" to R.drawable.ic_settings_vector_grey600_24dp,
        "share" to R.drawable.ic_share_grey600_24dp,
        "wallpaper" to R.drawable.ic_now_wallpaper_grey600_24dp,
        "heart" to R.drawable.ic_heart_outline_grey600_24dp,
        "ambulance" to R.drawable.ic_ambulance,
        "yowindow_circle" to R.drawable.ic_yowindow_circle_icon,
        "yowindow_square" to R.drawable.ic_yowindow_24,
        "fillwords" to R.drawable.fillwords_72x72,
        "send" to R.drawable.ic_send_grey600_24dp,
        "paris" to R.drawable.paris_original
    )

    /**
     * Returns the icon resource ID for the given icon ID string.
     */
    fun getIconResId(id: String): Int {
        // An unknown ID throws IllegalStateException instead of returning a default. For example,
        // "share" yields the share drawable, but "shar" throws.
        return iconResIds[id] ?: throw IllegalStateException("Required value was null.")
    }
}
