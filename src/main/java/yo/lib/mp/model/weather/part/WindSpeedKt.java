/*
 * Private calm wind speed constant, set to exactly zero.
 */
package yo.lib.mp.model.weather.part;

public final class WindSpeedKt {
    private static final float SPEED_CALM = 0.0f;
}
