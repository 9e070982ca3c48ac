/*
 * Identity interpolation: every input fraction is returned unchanged.
 */
package app.interpolation;

public final class LinearInterpolator2 extends BaseInterpolator {
    @Override
    public float getInterpolation(float input) {
        return input;
    }
}
