/*
 * Holds a MainFragment reference and offers pause, resume, resize and visibility hooks that do
 * nothing.
 */
package app.debug

class FragmentCallbacks(myFragment: MainFragment) {
    private val host: MainFragment = myFragment

    fun onPause() {
    }

    fun onResume() {
    }

    fun onSizeChanged(width: Int, height: Int) {
    }

    fun onVisibilityChanged(visible: Boolean) {
    }
}
