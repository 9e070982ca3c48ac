/*
 * Task that fetches one native ad into a NativeSplashAdOwner. It finishes with done() once the
 * owner has an ad, or with an error on load failure or timeout. doStart() arms a DelayTimer when a
 * timeout is set and returns at once if the owner already holds a loaded ad. Otherwise it builds
 * an AdLoader whose native callback hands the ad to the owner. doFinish() removes the timer
 * listener and stops the timer.
 */
package yo.lib.mp.model.ad

import ads.AdListener
import ads.AdLoader
import ads.NativeAd
import ads.NativeAdListener
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.Analytics2
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.sound.DelayTimer

class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner) : Task() {
    @JvmField
    var timeoutMs: Long = 0L
    private lateinit var timeoutTimer: DelayTimer
    private var adLoader: AdLoader? = null

    private val timeoutTick = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // A timeout finishes the task with an error and logs an analytics event with
            // result=timeout.
            errorFinish(RsError("timeout", Localizer.get("Error")))
            val properties = HashMap<String, String>()
            properties.put("result", "timeout")
            Analytics2.logEvent("post_splash_interstitial_load", properties)
        }
    }

    private var adListener: AdListener = object : AdListener {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Failures after cancel or finish are ignored, so a task already ended by a timeout
            // gets no second error.
            if (isCancelled()) return
            if (isFinished()) return
            Log2.warning("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode)
            val e = AdLoadError(errorCode)
            errorFinish(e)
        }

        // Clicks and closes are forwarded to the owner regardless of the task's state.
        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }
    }

    override fun doStart() {
        Log2.debug("NativeSplashAdLoadTask.doStart()")
        // The timer exists only for a non-zero timeout, which is why doFinish repeats this check
        // before touching the lateinit field.
        if (timeoutMs != 0L) {
            this.timeoutTimer = DelayTimer(timeoutMs, 1)
            this.timeoutTimer.onTick.addListener(this.timeoutTick)
            this.timeoutTimer.start()
        }

        // An owner that already holds a loaded ad finishes the task immediately, without a
        // request.
        if (owner.isLoaded()) {
            this.done()
            return
        }

        val advertising = YoAdvertisingAccess.advertising
        this.adLoader = advertising.createNativeAdLoaderBuilder(owner.context, owner.id).createAdLoader(object : NativeAdListener {
            override fun onNativeAdLoaded(nativeAd: NativeAd) {
                val amLog = DebugFlags.ads
                if (amLog) Log2.info("Admob.onUnifiedNativeAdLoaded()")
                // Any previous owner ad is destroyed before the checks below, so it is gone even
                // when the new ad is then dropped.
                val ad = owner.ad
                if (ad != null) {
                    ad.destroy()
                }

                // A cancelled task or a disposing owner destroys the new ad, while a finished
                // task, for example after a timeout, returns without destroying it.
                if (isCancelled()) {
                    nativeAd.destroy()
                    return
                }
                if (isFinished()) {
                    return
                }
                if (owner.isDisposing) {
                    nativeAd.destroy()
                } else {
                    owner.ad = nativeAd
                }
                done()
            }
        }, adListener)
        adLoader!!.load()
    }

    override fun doCancel() {}

    override fun doFinish(e: TaskEvent) {
        Log2.debug("NativeSplashAdLoadTask.doFinish()")
        if (this.timeoutMs != 0L) {
            this.timeoutTimer.onTick.removeListener(this.timeoutTick)
            this.timeoutTimer.stop()
        }
    }

}
