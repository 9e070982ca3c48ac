package host;

/**
 * What hosts the app's screens (app.screen.DrawingContext is one); no member is called on it.
 */
public interface ScreenHost {
}
