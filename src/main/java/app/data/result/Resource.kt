/*
 * Wraps loaded data with a state code and an optional error message. Instances come only from the
 * factory functions, each of which fixes the state.
 */
package app.data.result

// state: 0 is success or empty, 1 is loading, 2 is failed, 3 is idle (nothing loaded or asked for yet)
class Resource<D> private constructor(val state: Int, val data: D?, val error: String?) {
    fun isSuccess(): Boolean {
        return state.equals(0)
    }

    fun isFailed(): Boolean {
        return state.equals(2)
    }

    /**
     * False for empty(), which has success state 0 but no data.
     */
    fun hasData(): Boolean {
        return isSuccess() && data != null
    }

    fun isLoading(): Boolean {
        return state.equals(1)
    }

    fun isIdle(): Boolean {
        return state.equals(3)
    }

    /**
     * Starts with the default Any string, class name and hash code.
     */
    override fun toString(): String {
        return super.toString() + ": state=" + state + ", error=" + error + ", data=" + data;
    }

    companion object ResourceFactory {
        fun <D> empty(): Resource<D> {
            return Resource(0, null, null)
        }

        fun <D> success(data: D): Resource<D> {
            return Resource(0, data, null)
        }

        /**
         * Data is null in a failed resource; only the message is kept.
         */
        fun <D> error(error: String?): Resource<D> {
            return Resource(2, null, error)
        }

        fun <D> loading(): Resource<D> {
            return Resource(1, null, null)
        }

        fun <D> idle(): Resource<D> {
            return Resource(3, null, null)
        }
    }
}
