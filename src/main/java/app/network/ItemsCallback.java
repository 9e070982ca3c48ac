/*
 * Callback that receives lists of delivered work items and removed work items.
 */
package app.network;

import java.util.List;

import work.WorkItem;

public interface ItemsCallback {

    void onItems(List<WorkItem> items);


    void onRemoved(List<WorkItem> removed);
}
