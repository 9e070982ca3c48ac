package views;

/**
 * The view an ActivityProvider makes for an activity; no member is called on it.
 */
public interface ActivityView {
}
