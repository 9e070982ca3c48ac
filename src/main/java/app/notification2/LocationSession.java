package app.notification2;

import app.WindowModel;
import rs.lib.mp.time.Moment;

/**
 * What the ongoing notification shows: its own location (selected by the controller), the live
 * moment model of that location, and the moment the notification shows, which a tap on a forecast
 * day moves off live.
 */
public class LocationSession extends WindowModel {
    private final Moment moment = new Moment();

    public LocationSession() {
        super("ongoingNotification");
    }

    public Moment getMoment() {
        return moment;
    }
}
