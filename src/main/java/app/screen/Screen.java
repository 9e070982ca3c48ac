package app.screen;

/**
 * A screen that a DrawingContext builds; no member is called on it.
 */
public interface Screen {
}
