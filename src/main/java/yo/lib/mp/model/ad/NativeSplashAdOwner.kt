/*
 * Owns one native splash ad and its load cycle. load() creates a NativeSplashAdLoadTask bound to
 * this owner. When that task finishes, the owner clears loadTask and dispatches onLoadFinish with
 * the task's error code, if there is one. Closing the ad starts a new load, and once dispose() has
 * run, load() returns without doing anything.
 */
package yo.lib.mp.model.ad

import ads.AdLoadResult
import ads.GdprController
import ads.NativeAd
import app.common.AppContext
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Signal

class NativeSplashAdOwner(val context: AppContext, val id: String, val gdprController: GdprController?) {
    var ad: NativeAd? = null
    @JvmField
    var loadTask: NativeSplashAdLoadTask? = null
    var isDisposing = false
    @JvmField
    var onLoadFinish = Signal<AdLoadResult>()

    fun dispose() {
        // A running loadTask is left untouched; only later load() calls are blocked.
        isDisposing = true
        ad?.destroy()
        ad = null
    }

    fun load() {
        if (isDisposing) {
            return
        }
        // Only one load may run at a time, so a call while loadTask is set throws.
        if (loadTask != null) {
            throw IllegalStateException("loadTask is not null")
        }
        loadTask = NativeSplashAdLoadTask(this).also { task ->
            task.onFinishSignal.add {
                // Cleared before dispatching, so a listener can call load() again without hitting
                // the check above.
                loadTask = null
                val result = AdLoadResult().apply {
                    (task.error as AdLoadError?)?.let {
                        this.errorCode = it.errorCode
                    }
                }
                onLoadFinish.dispatch(result)
            }
            task.start()
        }
    }

    fun onAdClosed() {
        load()
    }

    fun onAdClicked() {

    }

    fun isLoaded(): Boolean {
        return ad != null
    }

    fun isLoading(): Boolean {
        return loadTask != null
    }
}
