package host;

/**
 * What takes the app's fragments (app.screen.FragmentHandler is one); no member is called on it.
 */
public interface FragmentHost {
}
