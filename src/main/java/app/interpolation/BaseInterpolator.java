/*
 * Abstract shared parent of the interpolators; it declares nothing beyond TimeInterpolator2.
 */
package app.interpolation;

public abstract class BaseInterpolator implements TimeInterpolator2 {
}
