/*
 * Non-instantiable factory; createAccelerateDecelerate returns a new cosine-eased interpolator on
 * every call.
 */
package app.interpolation;

public final class Interpolators {
    public static final Interpolators INSTANCE = new Interpolators();

    private Interpolators() {
    }

    public static final TimeInterpolator2 createAccelerateDecelerate() {
        return new AccelerateDecelerateInterpolator2();
    }
}
