package billing;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;

/**
 * Host side of billing: busy state, load tasks, purchases, values by id, a change signal and
 * selection.
 */
public interface Host {
    void setBusy(boolean isBusy);

    /**
     * onlyVersions and locationIds are passed straight to the load task.
     */
    Task createLoadTask(boolean onlyVersions, ArrayList<String> locationIds);

    List<Purchase> getPurchases();

    String getValue(String id);

    Signal<Event> getOnChange();

    void select(String id);

    List<LabeledItem> getLabeledItems();

    /**
     * Sends the store a request by its id (the debug menu's billing test).
     */
    void sendRequest(String id);
}
