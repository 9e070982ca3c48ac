package host;

/**
 * The host's activity lifecycle callbacks that app.screen's handlers extend; no member is called on them.
 */
public interface ActivityLifecycleCallbacks {
}
