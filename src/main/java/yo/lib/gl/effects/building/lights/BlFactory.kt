/*
 * Picks window light colors as 0xRRGGBB ints: random living-room colors for near and distant
 * windows, business colors passed through ColorPicker.shade, and a fixed duty color. A caller
 * color of -1 means that a default is picked.
 */
package yo.lib.gl.effects.building.lights

import color.ColorPicker

object BlFactory {
    private val LIVING_ROOM_COLORS = intArrayOf(
        0xF6E0CF, 0xF3DFBA, 0xE7E2D9, 0xF6BB65, 0xECE4D8, 0xA1D2D5,
        0xC4C0D0, 0xF7DEAA, 0xF2E0D1, 0xFFCC9E, 0xF29F89, 0xEBAF81,
        0xEA9472, 0xF5D8DD, 0xD2D1DD, 0xC5DAD9, 0xFEE1DC, 0xF1E9D6,
        0xFFE3CC, 0xFFD78D, 0xFFF0AE, 0xFFDE90, 0xFFEC7D, 0xFAD873,
        0xFEF0AD, 0xFFDC99, 0xD5EBBC, 0xD4ECDD, 0x89C5DD, 0x95DEDC,
        0xFFCF96, 0xFFCDA6
    )
    private val BUSINESS_ROOM_COLORS = intArrayOf(
        0xEAF4C8, 0xEEF3F9, 0xD9D6E7, 0xEEF1FD, 0xE6DFEF, 0xA6F3E8,
        0xEEF1DE, 0xBBEEE9, 0xDCEEF1, 0xEAEEC4, 0xDDF2E5, 0xBEF6FF,
        0xACF3F3, 0xD7F6E9, 0xCEF1D3, 0xEBF5EC, 0xD4F6F5, 0xEEF6DB,
        0xD4F4F8, 0xE2F3F4, 0xEEF5FC, 0xDDF6FF, 0xE6F6FF, 0xC6D5F1,
        0x61C0F0, 0xCEE5F2, 0xEBEEF5, 0xD6F6FB, 0xCBF6FF, 0xE8E5FE,
        0xB5EEFC, 0xCDF6FF
    )
    private val DUTY_ROOM_COLORS = intArrayOf(
        0x89C5DD, 0x0
    )

    @JvmStatic
    fun randomiseBusinessWindowColor(): Int {
        // Math.random() is below 1, so the floored index always stays within 0 until size - 1.
        val i = Math.floor(Math.random() * BUSINESS_ROOM_COLORS.size)
            .toInt()
        var c = BUSINESS_ROOM_COLORS[i]
        // The shade amount lies in (0, 0.5]: a random of 0 gives 0.5, and one near 1 gives just
        // above 0.
        return ColorPicker.shade(c, (0.5f - 0.5f * Math.random()).toFloat())
    }
    @JvmStatic
    fun randomiseDistantWindowColor(): Int {
        val i = Math.floor(Math.random() * LIVING_ROOM_COLORS.size)
            .toInt()
        return LIVING_ROOM_COLORS[i]
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseDutyWindowColor(windowColor: Int = -1): Int {
        var windowColor = windowColor
        // -1 marks no color given; any other value, including 0, is returned as is.
        if (windowColor == -1) {
            windowColor = DUTY_ROOM_COLORS[0]
        }
        return windowColor
    }

    @JvmStatic
    @JvmOverloads
    fun randomiseLivingWindowColor(windowColor: Int = -1): Int {
        var windowColor = windowColor
        // Same -1 rule as the duty color, but the default is a random living-room color.
        if (windowColor == -1) {
            val i = Math.floor(Math.random() * LIVING_ROOM_COLORS.size)
                .toInt()
            windowColor = LIVING_ROOM_COLORS[i]
        }
        return windowColor
    }
}
