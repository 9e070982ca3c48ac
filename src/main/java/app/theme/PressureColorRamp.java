/*
 * Feeds ColorRamp six sample points keyed from -1 up to 25, each with a hex integer value; the
 * keys 5, 12 and 25 all carry the same value.
 */
package app.theme;

import color.ColorRamp;
import math.interpolation.SamplePoint;

public final class PressureColorRamp extends ColorRamp {
    public PressureColorRamp() {
        super(new SamplePoint[]{
                new SamplePoint(-1f, 0xFFFFCC),
                new SamplePoint(2.5f, 0xFFF39A),
                new SamplePoint(4f, 0xFFF7B8),
                new SamplePoint(5f, 0xFFFFFF),
                new SamplePoint(12f, 0xFFFFFF),
                new SamplePoint(25f, 0xFFFFFF)
        });
    }
}
