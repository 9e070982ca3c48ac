/*
 * Gives LinearInterpolator2 three sample points on ascending keys: 0 at -1, 0.8 at 0 and 1 at 25.
 */
package app.theme;

import math.interpolation.LinearInterpolator2;
import math.interpolation.SamplePoint;

public final class CloudCoverCurveConfig extends LinearInterpolator2 {
    public CloudCoverCurveConfig() {
        super(new SamplePoint[]{
                new SamplePoint(-1f, 0f),
                new SamplePoint(0f, 0.8f),
                new SamplePoint(25f, 1f)
        });
    }
}
