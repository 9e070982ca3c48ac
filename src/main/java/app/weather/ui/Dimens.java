/*
 * Gathers dimension resource ids under short names; each field holds an id, not a size.
 */
package app.weather.ui;

import yo.app.R;

/**
 * Dimensions of the weather settings lists.
 */
public final class Dimens {
    public static final int headerStart = R.dimen.weather_list_header_start;
    public static final int headerTop = R.dimen.weather_list_header_top;
    public static final int rowSpacing = R.dimen.weather_list_row_spacing;
}
