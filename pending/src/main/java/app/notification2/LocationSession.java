package app.notification2;

import app.host.YoHost;
import rs.lib.mp.time.Moment;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * What the ongoing notification shows: its own location (selected by the controller), the live
 * moment model of that location, and the moment the notification shows, which a tap on a forecast
 * day moves off live.
 */
public class LocationSession {
    private final Location location;
    private final MomentModel momentModel;
    private final Moment moment = new Moment();

    public LocationSession() {
        location = new Location(YoHost.getInstance().getModel().getLocationManager(), "ongoingNotification");
        momentModel = new MomentModel(location, "ongoingNotification");
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public Moment getMoment() {
        return moment;
    }

    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
