/*
 * A single shared task whose invoke does nothing.
 */
package app.screenshot

internal object NoOpTask : () -> Unit {
    override operator fun invoke() {}
}
