/*
 * An exception that carries a string id, an optional message and optional internal details. Every
 * constructor except the copying one passes through the three-argument (id, Throwable?, message)
 * constructor, which sets the id and message and stores a fresh Exception in the shared
 * constructionStack.
 */
package rs.lib.mp

open class RsError : Exception {

    companion object {
    /**
     * Overwritten on each pass through the three-argument constructor, so it holds only the latest
     * one; reading it before any such construction throws.
     */
    lateinit var constructionStack: Exception
    }

    /**
     * Takes the cause and copies id, message and details, but does not touch constructionStack.
     */
    constructor(error: RsError) : super(error.cause) {
        copyFrom(error)
    }

    var errorId: String? = null
        private set

    var errorMessage: String? = null
        private set

    var internalDetails: String? = null

    fun setDetails(value: String?) {
        internalDetails = value
    }

    fun copyFrom(error: RsError) {
        errorId = error.errorId
        errorMessage = error.errorMessage
        internalDetails = error.internalDetails
    }

    override fun toString(): String {
        var string = "id=" + this.errorId + ", message=" + this.errorMessage + "\""
        internalDetails?.let {
            string += "\ninternal...\n${it}"
        }
        return string
    }

    constructor(id: String, errorMessage: String?) : this(id, errorMessage, null)

    /**
     * The cast is needed because a bare null would fit both three-argument constructors; it picks
     * the one taking a Throwable.
     */
    constructor(id: String, errorMessage: String?, internalDetails: String?) : this(id, null as Throwable?, errorMessage) {
        this.internalDetails = internalDetails
    }


    constructor(exception: Throwable, errorMessage: String?) : this("error", exception, errorMessage)

    constructor(id: String, error: Throwable?, errorMessage: String?) : super(error) {
        this.errorId = id;
        this.errorMessage = errorMessage
        constructionStack = Exception()

    }

}
