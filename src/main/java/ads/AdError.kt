package ads

/**
 * Why an ad failed to load: the ad network's error code.
 */
class AdError {
    var errorCode = 0
}
