package app.theme;

import math.interpolation.LinearInterpolator2;
import math.interpolation.SamplePoint;

public final class UvCurveConfig extends LinearInterpolator2 {
    public UvCurveConfig() {
        // Output rises from 0.37 at key 0 to 0.5 at key 8 and stays at 0.5 up to key 25.
        super(new SamplePoint[]{
                new SamplePoint(0f, 0.37f),
                new SamplePoint(8f, 0.5f),
                new SamplePoint(25f, 0.5f)
        });
    }
}
