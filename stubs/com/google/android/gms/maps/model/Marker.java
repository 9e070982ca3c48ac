// Stand-in for the Google Maps SDK's Marker: a titled point on the stand-in map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final List<Marker> owner;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        if (options.position == null) throw new IllegalArgumentException("Marker position is required");
        this.id = id;
        this.options = options;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    /** Only a marker with a title, on the map, has an info window. */
    public void showInfoWindow() {
        infoWindowShown = options.title != null && visible && owner.contains(this);
    }
}
