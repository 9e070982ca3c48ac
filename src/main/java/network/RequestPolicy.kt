package network

/**
 * What the app's requests may do now.
 */
object RequestPolicy {
    /**
     * Expired data is accepted as it stands while the app makes no requests (internet access is
     * locked), since nothing could renew it.
     */
    fun allowsExpired(): Boolean = InternetAccessLock.isLocked
}
