package app.screen;

/**
 * A widget that a DrawingContext builds; no member is called on it.
 */
public interface Widget {
}
