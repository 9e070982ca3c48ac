package setup.wizard

/**
 * The wizard's closing page: it has nothing to show and finishes as soon as it starts.
 */
class TickTimer : BaseStep() {
    override fun onStart() {
        finish()
    }

    override fun onStop() {
    }
}
