/*
 * Names the layout resources of the weather settings screens, and each field is an R.layout id to
 * inflate. Some fields are in camel case and others repeat the layout's file name.
 */
package app.weather.ui;

import yo.app.R;

/**
 * Layouts of the weather settings screens and their lists.
 */
public final class LayoutRes {
    /**
     * ProviderItemsAdapter inflates R.layout.weather_provider_item directly, the same id as this
     * field, so both name one layout.
     */
    public static final int providerItem = R.layout.weather_provider_item;
    public static final int stationItem = R.layout.weather_station_item;
    public static final int loading = R.layout.weather_list_loading_item;
    public static final int error = R.layout.weather_list_error_item;
    public static final int header = R.layout.weather_list_header_item;
    public static final int addCustom = R.layout.weather_add_custom_station_item;
    public static final int currentWeatherSettings = R.layout.current_weather_settings_activity;
    public static final int forecast_weather_settings_activity = R.layout.forecast_weather_settings_activity;
    public static final int weather_type_view = R.layout.weather_type_view;
    public static final int stationsMapActivity = R.layout.stations_map_activity;
    public static final int search_banner_item = R.layout.search_banner_item;
    public static final int search_item = R.layout.search_item;
    public static final int search_item_expanded = R.layout.search_item_expanded;
    public static final int location_properties_fragment = R.layout.location_properties_fragment;
    public static final int location_property_item = R.layout.location_property_item;
}
