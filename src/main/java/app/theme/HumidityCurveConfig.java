/*
 * Gives LinearInterpolator2 four sample points on ascending keys: 0 at -2, then 0.8 at both 1 and
 * 4.5, then 1 at 8.
 */
package app.theme;

import math.interpolation.LinearInterpolator2;
import math.interpolation.SamplePoint;

public final class HumidityCurveConfig extends LinearInterpolator2 {
    public HumidityCurveConfig() {
        super(new SamplePoint[]{
                new SamplePoint(-2f, 0f),
                new SamplePoint(1f, 0.8f),
                new SamplePoint(4.5f, 0.8f),
                new SamplePoint(8f, 1f)
        });
    }
}
