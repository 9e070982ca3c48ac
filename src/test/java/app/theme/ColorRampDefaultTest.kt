package app.theme

import color.ColorPicker
import observable.ColorGradients
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The light's colour by the sun's elevation, as the sky's planes read it from the landscape's
 * colour gradients: the night's blue to the end of twilight, white from full day, blended between.
 */
class ColorRampDefaultTest {
    private val light = ColorGradients().lightGradient()

    @Test
    fun nightBlueTurnsWhiteAsTheSunRises() {
        assertEquals(0x384266, light.get(-30f))
        assertEquals(0x384266, light.get(-6f))
        assertEquals(ColorPicker.mix(0x384266, 0.5f, 0xFFFFFF), light.get(2f))
        assertEquals(0xFFFFFF, light.get(10f))
        assertEquals(0xFFFFFF, light.get(60f))
    }
}
