package lifecycle;

/**
 * Callbacks that an activity takes from the panels and pickers it hosts: a colour or size choice,
 * a progress value and a selection (or a selected range). Each is optional to handle.
 */
public interface ActivityCallbacks {
    default void onSizeChanged(int width, int height) {
    }

    default void onProgress(int progress) {
    }

    default void onSelectionChanged(int selectedId) {
    }

    default void onSelectionRangeChanged(int min, int max) {
    }
}
