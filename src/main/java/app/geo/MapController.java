/*
 * Declares what a map backend offers: availability and readiness, start and stop, async creation,
 * camera position and movement, zoom limits, tile overlays, markers from resources or bitmaps,
 * click and camera listeners, styling, disposal and screen projection. Readiness is reported as a
 * Boolean through the signal from getOnMapReady.
 */
package app.geo;

import kotlin.jvm.functions.Function1;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import tile.YoTileOverlay;
import tileoverlay.model.YoTileOverlayOptions;

import kotlin.Unit;

public interface MapController {

  boolean isMapServiceAvailable();

  boolean getSupportsSettingMinMaxZoom();

  void showErrorDialog();

  Signal<Boolean> getOnMapReady();

  void onStart();

  void onStop();

  void createMapAndLoadAsync(int size);

  UiSettings getUISettings();

  VisibleRegion2 getVisibleRegion();

  boolean getApplyTransparencyToTiles();

  boolean isInvisibleOverlayTileLoadAllowed();

  PositionWithZoom getCameraPosition();

  YoTileOverlay addTileOverlay(YoTileOverlayOptions options);

  Marker2 addMarkerFromResource(MarkerOptions2 options);

  Marker2 addMarkerFromBitmap(MarkerOptions2 options);

  int getMinZoom();

  void setMinZoom(int minZoom);

  int getMaxZoom();

  void setMaxZoom(int maxZoom);

  void setOnMarkerClickListener(Function1<? super Marker2, Boolean> listener);

  void setOnCameraChangeListener(EventListener<PositionWithZoom> listener);

  void setOnMapClickListener(Function1<? super YoLatLng, Unit> listener);

  /**
   * Two camera moves exist: one takes an integer zoom and no animate flag, the other a fractional
   * zoom and a flag.
   */
  void moveCamera(YoLatLng geo, int zoom);

  void moveCamera(YoLatLng geo, float zoom, boolean animate);

  void loadStyle(int resId);

  void dispose();

  ScreenProjection getMapProjection();
}
