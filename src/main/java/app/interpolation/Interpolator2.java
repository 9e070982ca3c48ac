/*
 * Contract that maps an input fraction to an output fraction, as the interpolators in this package
 * do.
 */
package app.interpolation;

public interface Interpolator2 {
    float getInterpolation(float input);
}
