package provider

/**
 * The authority of the alarm clock's content provider, set by YoHost at start.
 */
object ProviderRegistry {
    var authority: String? = null
        private set

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }
}
