package tiles

import yo.lib.mp.model.radar.CapabilitiesData

/** The radar region of a location; each shows its own image layer of the radar server. */
enum class LocationCategory(val imageId: Int) {
    UNITED_STATES(CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST),
    EU(CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST),
    JAPAN(CapabilitiesData.ID_JAPAN_RADAR_AND_EXTRAPOLATION),
    AUSTRALIA(CapabilitiesData.ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST),
    OTHER(CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST)
}
