package activity

/**
 * The services that an Android host (an activity's fragment or the dream service) lends its
 * window; the window keeps one as YoWindowApp.services.
 */
class HostServices
