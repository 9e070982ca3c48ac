/*
 * Minimum manual update spacing: 5000 milliseconds, that is five seconds.
 */
package yo.lib.mp.model.weather;

public final class WeatherLoadTaskKt {
    public static final long MIN_MANUAL_UPDATE_INTERVAL_MS = 5000;
}
