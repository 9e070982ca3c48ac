package app.theme;

import math.interpolation.SamplePoint;

/**
 * Singleton. The stops of the light's colour by the sun's elevation in degrees: the night's blue up
 * to the end of twilight, white from the elevation where full day begins.
 */
final class ColorRampTable {
    public static final ColorRampTable INSTANCE = new ColorRampTable();

    /**
     * A new array on every call, so no two ramps share their stops.
     */
    public SamplePoint[] buildRamp() {
        return new SamplePoint[]{
                new SamplePoint(-6f, 0x384266),
                new SamplePoint(10f, 0xFFFFFF)
        };
    }

    private ColorRampTable() {

    }
}
