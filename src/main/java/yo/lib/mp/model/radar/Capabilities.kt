package yo.lib.mp.model.radar

/**
 * Not a DAO. Adds to CapabilitiesData timestamp used to detect stale capabilities.
 */
data class Capabilities(
        val capabilitiesData: CapabilitiesData,
        val timestamp: Long)
