/*
 * Works through the channel arithmetic of a colour transform under a light, of the picker's
 * mixing, shading and brightness, and of a two-point ramp. Channels 0..255 appear as floats 0..1.
 */
package color

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorTransformUtilTest {

    @Test
    fun aColourUnderLightMultipliesChannelByChannel() {
        val ct = ColorTransformUtil.setColor(ColorTransformUtil.create(), 0xFF8000)
        val light = ColorTransformUtil.setColor(ColorTransformUtil.create(), 0x808080)
        light[4] = 0.1f
        ColorTransformUtil.multiply(ct, light)
        // Channel by channel: red is 1 × 128/255, green 128/255 × 128/255 and blue 0. Index 3
        // stays 1, and the 0.1 set at index 4 of light appears at index 4 of ct.
        assertArrayEquals(floatArrayOf(128 / 255f, 128 / 255f * 128 / 255f, 0f, 1f, 0.1f, 0f, 0f, 0f), ct, 1e-6f)

        // Mixing multiplies channels: 0xFF × 0x80 / 0xFF = 0x80, and 0x80 × 0x80 / 0xFF = 64.25,
        // kept as 0x40.
        assertEquals(0x804000, ColorPicker.mix(0xFF8000, 0x808080))
        assertEquals(0x7F7F7F, ColorPicker.mix(0x000000, 0.5f, 0xFFFFFF))
        // Shading by 0.2 keeps 80%: 255 × 0.8 = 204 = 0xCC, and 128 × 0.8 = 102.4, kept as 0x66.
        assertEquals(0xCC6600, ColorPicker.shade(0xFF8000, 0.2f))
        assertEquals(1f, ColorPicker.brightness(0xFFFFFF), 0f)
    }

    @Test
    fun aRampBlendsBetweenItsPointsAndHoldsItsEnds() {
        val ramp = ColorRamp(arrayOf(math.interpolation.SamplePoint(0f, 0x000000), math.interpolation.SamplePoint(10f, 0xFFFFFF)))
        // 5 is halfway between 0 and 10, so each channel gets 127 = 0x7F; 20 and -1 lie outside
        // and return the end colours.
        assertEquals(0x7F7F7F, ramp.get(5f))
        assertEquals(0xFFFFFF, ramp.get(20f))
        assertEquals(0x000000, ramp.get(-1f))
    }
}
