package organizerview;

import actionmode.ActionModelStatUiListener;

/**
 * Told when an action of the organizer's action mode bar is chosen (by its action id) and when
 * the bar is closed; the same events the action mode bar reports under its own names.
 */
public interface ActionBarListener extends ActionModelStatUiListener {
    void onActionClick(int index);

    void onClosed();

    @Override
    default void onItemClick(int index) {
        onActionClick(index);
    }

    @Override
    default void onStop() {
        onClosed();
    }
}
