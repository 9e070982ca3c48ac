/*
 * Names the location screens' view ids for lookup by constant; every field copies the R.id entry
 * of the same name.
 */
package app.resources2;

import yo.app.R;

/**
 * View ids of the location screens: properties, search results and their rows.
 */
public final class ResIds {
    /**
     * summary, title and icon share their R.id entries with ServerInfoIds, so the same int values
     * appear in both classes.
     */
    public static final int name = R.id.name;
    public static final int summary = R.id.summary;
    public static final int list = R.id.list;
    public static final int title = R.id.title;
    public static final int icon = R.id.icon;
    public static final int info_button = R.id.info_button;
    public static final int action_button = R.id.action_button;
    public static final int location_info = R.id.location_info;
    public static final int progressbar = R.id.progressbar;
    public static final int drag_handle = R.id.drag_handle;
    public static final int details_container = R.id.details_container;
    public static final int note = R.id.note;
    public static final int weather_text = R.id.weather_text;
    public static final int pin_progress = R.id.pin_progress;
}
