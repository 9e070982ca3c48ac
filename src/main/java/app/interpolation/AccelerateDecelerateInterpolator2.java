/*
 * Cosine easing, slow at both ends: cos((x+1)π)/2 + 0.5, so 0 maps to 0, 0.5 to 0.5 and 1 to 1.
 */
package app.interpolation;

public final class AccelerateDecelerateInterpolator2 extends BaseInterpolator {
    @Override
    public float getInterpolation(float input) {
        return ((float) (Math.cos((input + 1.0f) * 3.141592653589793) / 2.0d)) + 0.5f;
    }
}
