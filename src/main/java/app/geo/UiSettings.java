/*
 * Turns a map's zoom controls and rotate gestures on or off, and reads back the zoom control
 * setting.
 */
package app.geo;

public interface UiSettings {

  void setZoomControlsEnabled(boolean enabled);

  boolean isZoomControlsEnabled();

  void setRotateGesturesEnabled(boolean enabled);
}
