/*
 * Subtype of Interpolator2 that adds no methods; the factory and the base class use it as their
 * type.
 */
package app.interpolation;

public interface TimeInterpolator2 extends Interpolator2 {
}
