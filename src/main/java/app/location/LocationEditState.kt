/*
 * Mutable record of a location id and whether its home status or name changed.
 */
package app.location

class LocationEditState {
  var id: String = ""
  var homeChanged: Boolean = false
  var renamed: Boolean = false

  override fun toString(): String {
    return "id=$id, homeChanged=$homeChanged, renamed=$renamed"
  }
}
