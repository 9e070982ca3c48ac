// Stand-in for the Google Maps SDK's GoogleMap (see SupportMapFragment): keeps the camera within
// the zoom limits, the markers and the tile overlays, and tells the listeners of camera moves. It
// draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private MapStyleOptions style;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        // The id is the current marker count, so after clear() ids start again at m0, whereas the
        // Maps SDK does not reuse marker ids.
        Marker marker = new Marker("m" + markers.size(), options, markers);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, overlays);
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        overlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    /** The style is kept; false when the options hold no style. */
    public boolean setMapStyle(MapStyleOptions style) {
        // Any non-null JSON counts as success here without being parsed, whereas the Maps SDK
        // returns false for a style it cannot parse.
        this.style = style;
        return style != null && style.json != null;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        float zoom = Math.max(minZoom, Math.min(maxZoom, p.zoom));
        camera = new CameraPosition(p.target, zoom);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    /** Moves at once: there is no animation without a renderer. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (maxZoom < minZoom) maxZoom = minZoom;
        moveCamera(new CameraUpdate(camera));
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (minZoom > maxZoom) minZoom = maxZoom;
        moveCamera(new CameraUpdate(camera));
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** A tap on the pane becomes a click at the projected point, or on a marker near it. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
        view.setOnTouchListener((v, event) -> {
            // Every touch is consumed and only the lift is used, so the pane cannot be panned or
            // zoomed by gesture, unlike the Maps SDK's map.
            if (event.getActionMasked() != android.view.MotionEvent.ACTION_UP) return true;
            android.graphics.Point p = new android.graphics.Point((int) event.getX(), (int) event.getY());
            Projection projection = getProjection();
            for (Marker marker : new ArrayList<>(markers)) {
                android.graphics.Point m = projection.toScreenLocation(marker.getPosition());
                if (marker.isVisible() && Math.abs(m.x - p.x) < 48 && Math.abs(m.y - p.y) < 48
                        && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                    return true;
                }
            }
            if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(p));
            return true;
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
