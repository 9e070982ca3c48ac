package app.host;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

/**
 * A location and the moment shown for it, as a widget or the wallpaper selected them.
 */
public class MomentEvent extends Event {
    public final String locationId;
    public final Moment moment;

    public MomentEvent(String locationId, Moment moment) {
        super("moment");
        this.locationId = locationId;
        this.moment = moment;
    }
}
