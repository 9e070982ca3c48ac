/*
 * Receives work items in bulk and can be emptied with clear.
 */
package app.network;

import work.WorkItem;

public interface ItemSink {

    void addAll(Iterable<WorkItem> items);


    void clear();
}
