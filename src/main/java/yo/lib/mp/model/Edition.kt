package yo.lib.mp.model

/** The app's edition: FREE is limited by the licence, UNLIMITED is not. */
enum class Edition {
    FREE, UNLIMITED
}
