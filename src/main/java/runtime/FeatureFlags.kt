package runtime

/**
 * Feature switches of a build; ServiceFactory.createFeatureFlags gives the one in use.
 */
interface FeatureFlags
