/*
 * Task that carries an ItemSelector, set and read through accessors; it starts null.
 */
package presenters;

import rs.lib.mp.task.Task;

public abstract class PresenterTask extends Task {

    private ItemSelector selector;

    public final ItemSelector getSelector() {
        return selector;
    }

    public final void setSelector(ItemSelector selector) {
        this.selector = selector;
    }
}
