/*
 * One of three load states held as a private integer code. Instances come only from the factory's
 * idle, loading and failed, and each is-check compares against one code.
 */
package app.data.result

class LoadState private constructor(private val state: Int) {

    fun isFailed(): Boolean {
        return state.equals(FAILED)
    }

    /**
     * Gives the same answer as isFailed, under the name error.
     */
    fun isError(): Boolean = isFailed()

    fun isIdle(): Boolean {
        return state.equals(IDLE)
    }

    fun isLoading(): Boolean {
        return state.equals(LOADING)
    }

    companion object LoadStateFactory {
        private const val IDLE = 0
        private const val LOADING = 1
        private const val FAILED = 2

        fun idle(): LoadState {
            return LoadState(IDLE)
        }

        fun loading(): LoadState {
            return LoadState(LOADING)
        }

        fun failed(): LoadState {
            return LoadState(FAILED)
        }
    }
}
