/*
 * A map marker that can be shown or hidden and has a string id.
 */
package app.geo;

public interface Marker2 {

  void setVisible(boolean value);

  String getId();
}
