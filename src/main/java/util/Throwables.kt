package util

object Throwables {
    /**
     * Records suppressed on error, as try-with-resources does for a failing close.
     */
    @JvmStatic
    fun addSuppressed(error: Throwable, suppressed: Throwable) {
        if (error !== suppressed) error.addSuppressed(suppressed)
    }
}
