/*
 * Float helpers for comparing, formatting, clamped range mapping, circular range tests and angle
 * conversion. Most methods are static; distance and the degree conversions go through the shared
 * instance.
 */
package app.util;

import util.NumberUtils;

public final class FloatMath {
    public static final FloatMath instance = new FloatMath();

    private FloatMath() {
    }

    /**
     * Two NaNs count as equal; otherwise it uses ==, so 0.0f and -0.0f are also equal.
     */
    public static final boolean floatsEqual(float a, float b) {
        if (Float.isNaN(a) && Float.isNaN(b)) {
            return true;
        }
        return Float.isNaN(a) == Float.isNaN(b) && a == b;
    }

    /**
     * Throws on NaN. With 2 digits, 3.14159 is scaled by 100, rounded through NumberUtils, and
     * divided back, giving about 3.14.
     */
    public static final String formatFloat(float value, int maxFractionDigits) {
        if (!(!Float.isNaN(value))) {
            throw new IllegalStateException("Check failed.".toString());
        }
        if (maxFractionDigits == 0) {
            return String.valueOf(NumberUtils.round(value));
        }
        float scale = (float) Math.pow(10.0d, maxFractionDigits);
        return String.valueOf(NumberUtils.round(value * scale) / scale);
    }

    /**
     * Below rangeEnd1 it maps the first range from output1 to output2; otherwise it maps the
     * second range back from output2 to output1.
     */
    public static final float interpolateAcrossRange(float a, float rangeStart1, float rangeEnd1, float rangeStart2, float rangeEnd2, float output1, float output2) {
        return a < rangeEnd1
                ? mapRange(a, rangeStart1, rangeEnd1, output1, output2)
                : mapRange(a, rangeStart2, rangeEnd2, output2, output1);
    }

    public final float distance(float x1, float y1, float x2, float y2) {
        EasingFunctions easingFunctions = EasingFunctions.INSTANCE;
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((double) (dx * dx + dy * dy));
    }

    public static final float fraction(float a) {
        // The int cast truncates toward zero, so -1.25 gives -0.25.
        return a - ((int) a);
    }

    /**
     * Bounds are exclusive. When q1 > q2 the range wraps: with q1 = 350 and q2 = 10, it is true
     * for v > 350 or v < 10. isCircular swaps the bounds first.
     */
    public static final boolean inRange(float q1, float q2, float v, boolean isCircular) {
        if (isCircular) {
            float tmp = q2;
            q2 = q1;
            q1 = tmp;
        }
        return q1 < q2 ? v > q1 && v < q2 : v > q1 || v < q2;
    }

    /**
     * Clamps to the output ends and works for reversed input ranges. For example, in = 5 with
     * input 0..10 and output 100..200 gives 150.
     */
    public static final float mapRange(float in, float istart, float istop, float ostart, float ostop) {
        if ((in < istart) == (istart < istop)) {
            return ostart;
        }
        if ((in > istop) == (istart < istop)) {
            return ostop;
        }
        return (ostop - ostart) * (in - istart) / (istop - istart) + ostart;
    }

    public final double toDegrees(double radians) {
        return (radians * 180.0d) / 3.141592653589793d;
    }

    public final double toRadians(double degrees) {
        return (degrees * 3.141592653589793d) / 180.0d;
    }
}
