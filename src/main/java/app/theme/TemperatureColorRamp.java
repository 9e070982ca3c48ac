package app.theme;

import color.ColorRamp;
import math.interpolation.SamplePoint;

public final class TemperatureColorRamp extends ColorRamp  {
    public TemperatureColorRamp() {
        // Keys run from -12 to 5 in ascending order. Colours go from near-black through greys to
        // the last stop.
        super(new SamplePoint[]{
                new SamplePoint(-12f, 0x202020),
                new SamplePoint(-5f, 0x404040),
                new SamplePoint(0f, 0x808080),
                new SamplePoint(5f, 0xACC3D6)
        });
    }
}
