package runtime

/**
 * A piece of work posted to run later on a thread.
 */
fun interface Action {
    fun run()
}
