package widget2;

/**
 * Plain mutable flags with no defaults beyond false, passed by reference into the configurator.
 */
public final class WidgetSettings extends WidgetFeatureFlags {
    public boolean enabled;
    public boolean showClock;
    public boolean staticWidget;
}
