package host;

/**
 * The host's fragment callbacks that app.screen's handlers extend; no member is called on them.
 */
public interface FragmentCallbacks {
}
