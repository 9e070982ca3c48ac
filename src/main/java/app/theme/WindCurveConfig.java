package app.theme;

import math.interpolation.LinearInterpolator2;
import math.interpolation.SamplePoint;

public final class WindCurveConfig  extends LinearInterpolator2 {
    public WindCurveConfig() {
        // Output drops slowly to 1.15 at key 4, then steeply to 0.5 at key 9. Key 6.5 gives 0.825.
        super(new SamplePoint[]{
                new SamplePoint(-12f, 1.25f),
                new SamplePoint(4f, 1.15f),
                new SamplePoint(9f, 0.5f)
        });
    }
}
