/*
 * Named event for ad loads, carrying the index of one request.
 */
package app.ads;

public final class AdLoadEvent extends rs.lib.mp.event.Event {
    /**
     * -1 until set.
     */
    public int requestIndex = -1;

    public AdLoadEvent() {
        super("AdLoadEvent");
    }
}
