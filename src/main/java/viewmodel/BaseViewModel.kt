package viewmodel

import androidx.lifecycle.ViewModel

/**
 * A view model that its screen releases with dispose(); being cleared by its owner releases it
 * too. Subclasses release their signals and controllers in doDispose().
 */
abstract class BaseViewModel : ViewModel() {
    open fun dispose() {
        doDispose()
    }

    protected open fun doDispose() {
    }

    override fun onCleared() {
        dispose()
    }
}
