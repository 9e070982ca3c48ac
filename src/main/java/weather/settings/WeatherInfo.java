/*
 * Mutable text and icon id, and toString appends both to Object's default text.
 */
package weather.settings;

/**
 * data holder of weather info
 */
public final class WeatherInfo {

    public String text;
    public int iconId;

    @Override
    public String toString() {
        return super.toString()
                + " t=" + text + " ic=" + iconId;
    }
}
