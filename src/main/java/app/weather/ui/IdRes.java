/*
 * Maps short names to R.id view ids so that screens look their views up through this one class. A
 * name shared by several layouts resolves to the same id in each of them.
 */
package app.weather.ui;

import yo.app.R;

/**
 * View ids of the weather settings screens and their lists.
 */
public final class IdRes {
    public static final int title = R.id.title;
    public static final int button = R.id.button;
    public static final int message = R.id.message;
    public static final int addCustomText = R.id.add_custom_text;
    /**
     * ProviderItemsAdapter finds the provider row's radio by this id, and it hides the row's
     * progress view by the next one.
     */
    public static final int radio = R.id.radio;
    public static final int progress = R.id.progress;
    public static final int temperature = R.id.temperature;
    public static final int icon = R.id.icon;
    public static final int locked = R.id.locked;
    public static final int weather_icon = R.id.weather_icon;
    public static final int list = R.id.list;
    public static final int toolbar = R.id.toolbar;
    public static final int selector = R.id.selector;
    public static final int text = R.id.text;
    public static final int fragmentContainer = R.id.fragment_container;
}
