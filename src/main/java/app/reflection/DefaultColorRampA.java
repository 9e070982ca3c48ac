/*
 * A single shared ColorRamp built from two sample points at positions 0 and 20; the private
 * constructor leaves instance as the only object.
 */
package app.reflection;

import color.ColorRamp;

import math.interpolation.SamplePoint;

public final class DefaultColorRampA extends ColorRamp {
    ////
    // STATIC
    ///
    public static final DefaultColorRampA instance = new DefaultColorRampA();

    ////
    // CONSTRUCT
    ///
    private DefaultColorRampA() {
        super(new SamplePoint[]{
                new SamplePoint(0.0F, 32168),
                new SamplePoint(20.0F, 1712936)});
    }

}
