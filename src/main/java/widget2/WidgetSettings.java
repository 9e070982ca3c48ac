package widget2;

/**
 * Plain mutable flags with no defaults beyond false, passed by reference into the configurator.
 */
public final class WidgetSettings extends WidgetFeatureFlags {
    public boolean enabled;
    public boolean showClock;
    public boolean staticWidget;
    /** Some current widget is not a forecast widget (the app's widget settings set it). */
    public boolean flagOne;
}
