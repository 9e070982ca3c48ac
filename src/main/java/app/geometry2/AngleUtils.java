/*
 * Singleton helper that converts degrees to radians by multiplying by pi and dividing by 180.
 */
package app.geometry2;

public final class AngleUtils {
    public static final AngleUtils instance = new AngleUtils();

    private AngleUtils() {
    }

    public final double toRadians(double angle) {
        return (angle * 3.141592653589793d) / 180;
    }
}
