/*
 * A single shared ColorRamp with the same two sample points as DefaultColorRampA; instance is the
 * only object.
 */
package app.reflection;

import color.ColorRamp;

import math.interpolation.SamplePoint;

public final class DefaultColorRampB extends ColorRamp {
    public static final DefaultColorRampB instance = new DefaultColorRampB();

    private DefaultColorRampB() {
        super(new SamplePoint[]{
                new SamplePoint(0.0F, 32168),
                new SamplePoint(20.0F, 1712936)});
    }
}
