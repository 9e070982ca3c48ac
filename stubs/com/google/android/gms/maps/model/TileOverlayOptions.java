// Stand-in for the Google Maps SDK's TileOverlayOptions (see TileOverlay).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    boolean visible = true;
    float transparency;
    TileProvider tileProvider;

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) throw new IllegalArgumentException("Transparency must be in 0..1");
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }
}
