package appupdate

/**
 * What the store says of an app update: its availability (1 none, 2 available, 3 an update in
 * progress), the install status of a running download (11 downloaded) and the update types
 * (0 flexible, 1 immediate) it allows.
 */
interface UpdateInfo {
    fun getAvailability(): Int

    fun getInstallStatus(): Int

    fun isUpdateTypeAllowed(updateType: Int): Boolean
}
