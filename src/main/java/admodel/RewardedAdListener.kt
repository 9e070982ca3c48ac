package admodel

/**
 * Hears a shown rewarded video.
 */
interface RewardedAdListener
