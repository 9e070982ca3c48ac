// Stand-in for the Google Maps SDK's TileOverlay: an overlay's tile source and visibility on the
// stand-in map, which draws no tiles.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlay> owner;
    private boolean visible;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        if (options.tileProvider == null) throw new IllegalArgumentException("A tile provider is required");
        this.options = options;
        this.owner = owner;
        visible = options.visible;
    }

    public void clearTileCache() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
