package app.weather.ui;

import yo.app.R;

/**
 * Drawables of the weather settings lists: the header's disclosure icon and the station row's
 * selection mark.
 */
public final class Background {
    public static final int disclosureIcon = R.drawable.weather_list_disclosure;
    public static final int radioOn = R.drawable.weather_radio_on;
    public static final int radioOff = R.drawable.weather_radio_off;
}
