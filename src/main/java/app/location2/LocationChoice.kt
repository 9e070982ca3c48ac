/*
 * Pairs a location id string with an enabled flag.
 */
package app.location2

class LocationChoice(val locationId: String, val isEnabled: Boolean)
