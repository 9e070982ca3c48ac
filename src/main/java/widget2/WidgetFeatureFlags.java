package widget2;

/**
 * Which optional sections the widget configuration screen offers.
 */
public class WidgetFeatureFlags {
    public boolean showLocationEnabled = true;
    public boolean showControlsEnabled = true;
    public boolean fontSectionEnabled = true;
}
