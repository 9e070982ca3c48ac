/*
 * Defines weather id strings, string key names and a default expiration age. It also maps each of
 * the seven ids to an English description.
 */
package yo.lib.mp.model.weather;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class UserWeatherKt {

    public static final String ID_WEATHER_CLEAR = "clear";

    public static final String ID_WEATHER_OVERCAST = "overcast";

    public static final String ID_WEATHER_PARTLY_CLOUDY = "partlyCloudy";

    public static final String ID_WEATHER_RAIN = "rain";

    public static final String ID_WEATHER_SNOW = "snow";

    public static final String ID_WEATHER_SNOW_AND_RAIN = "snowAndRain";

    public static final String ID_WEATHER_THUNDERSTORM = "thunderstorm";
    private static final long EXPIRATION_AGE_DEFAULT = 900000;
    private static final String KEY_EXPIRATION_AGE_MS = "expirationAgeMs";
    private static final String KEY_GMT_OBSERVED = "gmtObserved";
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_WEATHER_ID = "weatherId";

    /**
     * Built with Kotlin's mapOf, which iterates in the listed order. Each id maps to its
     * capitalized form, except that snowAndRain reads "Sleet" and partlyCloudy gains a space. The
     * map is package-private, so only this package can read it.
     */
    static final Map<String, String> idToDescription = MapsKt.mapOf(
            new Pair(ID_WEATHER_RAIN, "Rain"),
            new Pair(ID_WEATHER_SNOW, "Snow"),
            new Pair(ID_WEATHER_SNOW_AND_RAIN, "Sleet"),
            new Pair(ID_WEATHER_OVERCAST, "Overcast"),
            new Pair(ID_WEATHER_PARTLY_CLOUDY, "Partly Cloudy"),
            new Pair(ID_WEATHER_CLEAR, "Clear"),
            new Pair(ID_WEATHER_THUNDERSTORM, "Thunderstorm"));
}
