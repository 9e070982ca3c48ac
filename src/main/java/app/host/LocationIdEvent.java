package app.host;

import rs.lib.mp.event.Event;

/**
 * Something changed for the widgets of one location (its selected forecast day).
 */
public class LocationIdEvent extends Event {
    public final String locationId;

    public LocationIdEvent(String locationId) {
        super("locationId");
        this.locationId = locationId;
    }
}
