/*
 * Base for animations that hold a running flag and a listener list created on the first add. The
 * list is set back to null whenever it empties, so null means no listeners. start and end only
 * flip the flag and call no listener.
 */
package app.interpolation

abstract class Animation2 {
  var listeners: ArrayList<Listener>? = null
  var running = false
  fun addListener(listener: Listener) {
    if (listeners == null) {
      listeners = ArrayList()
    }
    listeners!!.add(listener)
  }

  fun removeAllListeners() {
    if (listeners != null) {
      listeners!!.clear()
    }
    listeners = null
  }

  fun removeListener(listener: Listener) {
    if (listeners == null) {
      return
    }
    // ArrayList.remove drops only the first matching entry, so a listener added twice stays
    // registered once.
    listeners!!.remove(listener)
    if (listeners!!.size == 0) {
      listeners = null
    }
  }

  open fun start() {
    running = true
  }

  open fun end() {
    running = false
  }

  interface Listener {
    fun onAnimationStart(animation: Animation2)
    fun onAnimationEnd(animation: Animation2)
    fun onAnimationCancel(animation: Animation2)
    fun onAnimationRepeat(animation: Animation2)
  }
}
