package weather.settings;

/**
 * This enum describes the types of list items in the weather options list.
 */
public enum ItemType {
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal().
     */
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_HEADER,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
