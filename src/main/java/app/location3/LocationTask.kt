package app.location3

import rs.lib.mp.task.ResultTask

/**
 * Finds the device's location once; a provider's task gives the fix as its result, or null when
 * none was found.
 */
abstract class LocationTask : ResultTask<LocationFix>()
