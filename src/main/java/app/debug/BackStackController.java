/*
 * Records the user's location and landscape steps on a BackStack and turns back presses into
 * location switches. onLocationSelect, open and openLandscape push items. goBack pops one, and the
 * pop listener then selects the location now on top, or the root location when nothing is left,
 * and asks the host to update its landscape. Any onChange from the host clears the whole stack,
 * and dispose detaches both listeners.
 */
package app.debug;

import controller.HostController;

import app.landscape.organizer2.BaseHostController;

import text.StringUtils;
import app.util.ThreadChecks;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.log.Logger;

import yo.lib.mp.model.location.LocationManager;

import app.host.YoHost;

public class BackStackController {
    private BaseHostController host;
    private BackStack backStack = new BackStack();
    /**
     * Fallback target when a pop empties the stack; setRootLocation replaces it.
     */
    private String rootLocationId = "#home";
    private EventListener popListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStack.BackStackPopEvent backStackPopEvent = (BackStack.BackStackPopEvent) event;
            BackStack.BackStackItem backStackItem = backStackPopEvent.item;
            // A pop that leaves a plain landscape item on top changes nothing here; only a
            // location item or an empty stack triggers a switch.
            if (!(backStackItem instanceof BackStack.LocationBackStackItem) && backStackItem != null) {
                return;
            }
            String str = BackStackController.this.rootLocationId;
            BackStack.BackStackItem backStackItem2 = backStackPopEvent.item;
            if (backStackItem2 != null) {
                String locationId = ((BackStack.LocationBackStackItem) backStackItem2).locationId;
                // Example: if the top after a pop is location "x", then "x" is selected; if the
                // stack is empty, the root is selected, which is "#home" by default.
                if (locationId != null) {
                    str = locationId;
                }
            }
            Logger.info("YoBackStackController", "onBackStackPop: switching location to " + str);
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            locationManager.selectLocation(str, true);
            // apply follows selectLocation so that the selection takes effect before the landscape
            // is refreshed.
            locationManager.apply();
            BackStackController.this.host.updateLandscape(true);
        }
    };
    private final EventListener clearOnRootChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Any change reported by the host drops all recorded steps without dispatching a pop
            // event.
            BackStackController.this.backStack.clear();
        }
    };

    public BackStackController(BaseHostController baseHostController) {
        this.host = baseHostController;
        // This controller owns the stack, so registering here routes every pop through
        // popListener.
        this.backStack.observers.add(this.popListener);
        this.host.onChange.add(this.clearOnRootChangeListener);
    }

    public void setRootLocation(String locationId) {
        Logger.info("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadChecks.check();
        StringUtils.checkNotNull(locationId, "location id can not be null");
        this.rootLocationId = locationId;
        if (this.backStack.isEmpty()) {
            return;
        }
        BackStack.BackStackItem peekItem = this.backStack.peekItem();
        if (peekItem instanceof BackStack.LocationBackStackItem) {
            BackStack.LocationBackStackItem locationBackStackItem = (BackStack.LocationBackStackItem) peekItem;
            // When the top entry is a location equal to the new root, the entry at index 0 of the
            // stack is removed.
            if (locationId.equals(locationBackStackItem.locationId)) {
                this.backStack.removeBottomItem();
            }
        }
    }

    public void dispose() {
        this.backStack.observers.remove(this.popListener);
        HostController controller = this.host;
        if (controller != null) {
            controller.onChange.remove(this.clearOnRootChangeListener);
        }
        // Both fields are nulled, so the controller must not be used after dispose.
        this.host = null;
        this.backStack = null;
    }

    public void onLocationSelect(String locationId, boolean isHome) {
        Logger.info("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadChecks.check();
        StringUtils.checkNotNull(locationId, "locationId can't be null");
        // "#home" is never pushed; the root location is reached instead by popping down to an
        // empty stack.
        StringUtils.check(!"#home".equals(locationId), "Home not allowed here");
        BackStack.BackStackItem peekItem = this.backStack.peekItem();
        // When isHome is true and nothing has been recorded yet, the selection is not stored.
        if (isHome && peekItem == null) {
            Logger.info("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        BackStack.LocationBackStackItem locationBackStackItem = new BackStack.LocationBackStackItem(locationId);
        // When the stack is empty, peekItem is null and equals returns false through super.equals,
        // so the code goes on to putItem.
        if (locationBackStackItem.equals(peekItem)) {
            Logger.info("YoBackStackController", "onLocationSelect: skipping");
        } else {
            this.backStack.putItem(locationBackStackItem);
        }
    }

    /**
     * A landscape opened from a launch: back first closes this step, keeping the location.
     */
    public void openLandscape(String landscapeId) {
        ThreadChecks.check();
        this.backStack.putItem(new BackStack.BackStackItem(landscapeId));
    }

    /**
     * Switches to the location and records it, so back returns to the one before.
     */
    public void open(String locationId) {
        // The location is recorded before the switch, so a step back returns to the previous top.
        onLocationSelect(locationId, false);
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        locationManager.selectLocation(locationId, false);
        locationManager.apply();
        this.host.updateLandscape(true);
    }

    public boolean goBack() {
        ThreadChecks.check();
        // false means the stack was already empty and nothing was dispatched, which leaves the
        // back press to the caller.
        return this.backStack.popItem();
    }
}
