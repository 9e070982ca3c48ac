/*
 * Gives LinearInterpolator2 three falling values on ascending keys: 1.25 at -12, 1 at 4 and 0.75
 * at 9.
 */
package app.theme;

import math.interpolation.LinearInterpolator2;
import math.interpolation.SamplePoint;

public final class DefaultCurveConfig extends LinearInterpolator2 {
    public DefaultCurveConfig() {
        super(new SamplePoint[]{
                new SamplePoint(-12f, 1.25f),
                new SamplePoint(4f, 1f),
                new SamplePoint(9f, 0.75f)
        });
    }
}
