package app.weather.ui;

import yo.app.R;

/**
 * Colours of the weather settings lists.
 */
public final class Colors {
    public static final int accent = R.color.weather_list_accent;
}
