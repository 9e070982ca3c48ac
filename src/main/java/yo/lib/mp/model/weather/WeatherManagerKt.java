/*
 * Holds the weather cache directory path as the bare name "weather".
 */
package yo.lib.mp.model.weather;

public final class WeatherManagerKt {
    public static final String CACHE_DIR_PATH = "weather";
}
