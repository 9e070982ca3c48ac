package ads

/**
 * A banner ad view of the ad network.
 */
interface AdBanner
