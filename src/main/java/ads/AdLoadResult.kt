package ads

/**
 * The outcome of a native ad load: 0 on success, else the ad network's error code.
 */
class AdLoadResult {
    var errorCode = 0
}
