/*
 * Keeps a last-in-first-out list of navigation steps, each either a named item or a location item,
 * and notifies listeners on observers whenever the top is popped. putItem pushes an item unless it
 * equals the current top. popItem removes the top and dispatches a BackStackPopEvent carrying the
 * item now on top, or null when the list has become empty. clear, putItem and popItem call
 * ThreadChecks.check before they touch the list.
 */
package app.debug;

import app.util.ThreadChecks;

import java.util.LinkedList;
import java.util.List;

import rs.lib.mp.event.Signal;

import text.StringUtils;

import app.log.Logger;

public class BackStack {
    /**
     * Listeners added here receive a BackStackPopEvent after every successful popItem; clear and
     * removeBottomItem dispatch nothing.
     */
    public Signal observers;
    /**
     * Index 0 is the bottom and the last element is the top.
     */
    private List<BackStackItem> items;

    public static class BackStackPopEvent extends rs.lib.mp.event.Event {
        /**
         * Holds the item left on top after the pop, not the removed one; it is null when the pop
         * emptied the stack.
         */
        public BackStackItem item;

        public BackStackPopEvent(BackStackItem backStackItem) {
            super();
            this.item = backStackItem;
        }
    }

    public static class BackStackItem {
        public String name;

        public BackStackItem(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            // At this level, items compare by name alone.
            return this.name.equals(((BackStackItem) obj).name);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public static class LocationBackStackItem extends BackStackItem {
        public String locationId;

        public LocationBackStackItem(String locationId) {
            // Every location item shares the name "location", so super.equals only tells that both
            // are location-named; the locationId check in equals tells them apart.
            super("location");
            StringUtils.checkNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof LocationBackStackItem)) {
                return false;
            }
            return this.locationId.equals(((LocationBackStackItem) obj).locationId);
        }

        @Override
        public String toString() {
            return super.toString() + String.format(", location=%s", this.locationId);
        }
    }

    public BackStack() {
        this.items = new LinkedList();
        this.observers = new Signal<>();
    }

    public void clear() {
        ThreadChecks.check();
        Logger.info("YoBackStack", "clear");
        this.items.clear();
    }

    public boolean popItem() {
        BackStackItem backStackItem;
        ThreadChecks.check();
        Logger.infoFormat("YoBackStack", "popItem: count=%d", Integer.valueOf(this.items.size()));
        if (this.items.isEmpty()) {
            return false;
        }
        List<BackStackItem> list = this.items;
        // Removes the top, and the event then reports the item that has become the top. Example:
        // [a, b, c] pops c and dispatches b; [a] pops a and dispatches null.
        list.remove(list.size() - 1);
        if (!this.items.isEmpty()) {
            List<BackStackItem> list2 = this.items;
            backStackItem = list2.get(list2.size() - 1);
        } else {
            backStackItem = null;
        }
        // Listeners run before true is returned, and they see the stack already shortened.
        this.observers.dispatch(new BackStackPopEvent(backStackItem));
        return true;
    }

    public void putItem(BackStackItem backStackItem) {
        ThreadChecks.check();
        int size = this.items.size();
        Logger.infoFormat("YoBackStack", "putItem: %s", backStackItem);
        if (!this.items.isEmpty()) {
            List<BackStackItem> list = this.items;
            // A repeat of the top is dropped, so pushing location "x" twice in a row leaves one
            // entry and one back press leaves it; repeats that are not adjacent are kept.
            if (list.get(list.size() - 1).equals(backStackItem)) {
                return;
            }
        }
        this.items.add(backStackItem);
        Logger.infoFormat("YoBackStack", "putItem: items before %d, after %d", Integer.valueOf(size), Integer.valueOf(this.items.size()));
    }

    public void removeBottomItem() {
        Logger.info("YoBackStack", "removeBottomItem");
        // Removes index 0, the oldest entry; on an empty list LinkedList.remove(0) throws
        // IndexOutOfBoundsException.
        this.items.remove(0);
    }

    public BackStackItem peekItem() {
        // Returns the top without removing it, or null when the stack is empty.
        return this.items.isEmpty() ? null : this.items.get(this.items.size() - 1);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
