/*
 * Converts between geographic positions and screen points in both directions.
 */
package app.geo;

public interface ScreenProjection {

  ScreenPoint toScreenLocation(YoLatLng geo);

  YoLatLng fromScreenLocation(ScreenPoint point);
}
