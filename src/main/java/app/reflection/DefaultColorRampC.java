/*
 * A single shared ColorRamp with the same first sample point as DefaultColorRampA but a different
 * second value at 20.
 */
package app.reflection;

import color.ColorRamp;

import math.interpolation.SamplePoint;

public final class DefaultColorRampC extends ColorRamp {
    public static final DefaultColorRampC instance = new DefaultColorRampC();

    private DefaultColorRampC() {
        super(new SamplePoint[]{
                new SamplePoint(0.0F, 32168),
                new SamplePoint(20.0F, 399435)});
    }
}
