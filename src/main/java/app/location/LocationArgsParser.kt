/*
 * Builds a LocationChoice from fragment arguments. A missing location id throws, and a missing
 * home flag counts as false.
 */
package app.location

import android.os.Bundle
import app.location2.LocationChoice

object LocationArgsParser {
  fun parse(args: Bundle): LocationChoice {
    val locationId = checkNotNull(args.getString("extra_location_id"))
    val isHome = args.getBoolean("extra_is_home", false)
    return LocationChoice(locationId, isHome)
  }
}
