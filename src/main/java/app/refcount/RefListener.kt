/*
 * Callback hooks for RefCount changes; both do nothing unless overridden.
 */
package app.refcount

open class RefListener {
    open fun onCountChanged(ref: RefCount, from: Int, to: Int) {}

    open fun onReleased(ref: RefCount) {}
}
