/*
 * Wraps a lambda as an EventListener<T> whose onEvent simply invokes it.
 */
package rs.lib.mp.event

fun <T> fromLambda(lambda: (T) -> Unit): EventListener<T> {
    return object: EventListener<T> {
        override fun onEvent(e: T) {
            lambda.invoke(e)
        }

    }
}
