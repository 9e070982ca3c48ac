/*
 * Runs one rewarded-ad attempt. start subscribes to the rewarded-video and interstitial owners
 * taken from YoModel.ad, then either announces a video that is already loaded or requests loads
 * and waits on a timer. The wait ends when a usable load event arrives or after five timer ticks.
 * At that point the video is announced through videoShownSignal, otherwise the interstitial
 * through interstitialShownSignal; if neither is loaded, AdState(4) is posted. Closing a video
 * posts AdState(1) if it was rewarded and AdState(2) if not, and closing an interstitial posts
 * AdState(3). Each result reaches listeners through resultSignal after the ad listeners are
 * removed. The fields showing, waitTimer and elapsedMillis hold the state that showAd, the timer
 * and the load callbacks share.
 */
package ads

import app.common.Log2
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.RewardedVideoOwner

class RewardedAdsController {
    /**
     * Carries the AdState given to postResult to listeners of resultSignal, which is also exposed
     * as onFinish.
     */
    class ResultEvent(val result: AdState): Event() {
    }

    private val rewardedVideoOwner: RewardedVideoOwner
    private val interstitialOwner: InterstitialOwner
    private var waitTimer: DelayTimer? = null
    private var elapsedMillis = 0
    /**
     * The wait ends once elapsedMillis reaches this value; since each tick adds 1000, that happens
     * on the fifth tick.
     */
    private val elapsedMillisLimit = 5000
    private var showing = false
    private var paused = false
    private var disabled = false
    private var waitSkipped = false
    private val interstitialShownSignal = Signal<Any>(false)
    private val videoShownSignal = Signal<Any>(false)
    private var resultSignal = Signal<ResultEvent>(false)
    private val loadStartedSignal = Signal<Any>(false)
    private val timerTickSignal = Signal<Any>(false)
    private val waitFinishedSignal = Signal<Any>(false)
    private val interstitialClosedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            postResult(AdState(3))
        }
    }
    private val rewardedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            log("onVideoAdRewarded")
        }
    }
    /**
     * A closed video ends the attempt; finishAfterVideo reads the reward flag at this moment to
     * pick the result.
     */
    private val videoClosedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            log("onVideoAdClosed")
            finishAfterVideo()
        }
    }
    private val videoLoadedListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            log("onVideoAdLoaded")
            onVideoLoadStatus(true)
        }
    }
    /**
     * A load error does not end the wait by itself; onVideoLoadStatus ends it early only when an
     * interstitial is ready.
     */
    private val videoLoadErrorListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            log("onVideoAdLoadError")
            onVideoLoadStatus(false)
        }
    }

    /**
     * The owners are read once, so the listeners added in subscribeAdEvents are removed later from
     * the same objects.
     */
    init {
        val ad = YoModel.ad
        rewardedVideoOwner = ad.rewardedVideoOwner
        interstitialOwner = ad.interstitialOwner
    }

    private fun subscribeAdEvents() {
        rewardedVideoOwner.onRewarded.add(rewardedListener)
        rewardedVideoOwner.onAdClosed.add(videoClosedListener)
        rewardedVideoOwner.onAdLoaded.add(videoLoadedListener)
        rewardedVideoOwner.onAdLoadError.add(videoLoadErrorListener)
        interstitialOwner.onClosed.add(interstitialClosedListener)
    }

    /**
     * loadStartedSignal is dispatched before the timer starts, so listeners see the wait begin
     * before any tick. startWaitTimer throws if a timer already exists, which is why showAd checks
     * waitTimer first. The interstitial is loaded as a fallback only when it is neither loading
     * nor loaded.
     */
    private fun requestAdAndWait() {
        log("requestAdLoadAndWait")
        loadStartedSignal.dispatch(null)
        startWaitTimer()
        if (!paused && !disabled && !rewardedVideoOwner.isLoading()) {
            rewardedVideoOwner.load()
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) interstitialOwner.load()
        }
    }

    /**
     * Throws if a previous show is still pending; onShowAdvertising and cancel clear the flag. The
     * flag stays true for the whole wait, because onVideoLoadStatus ignores load events unless it
     * is set.
     */
    private fun showAd() {
        if (showing) throw IllegalStateException("Already showing")
        if (showing) return
        showing = true
        val videoLoaded = !paused && !disabled && rewardedVideoOwner.isLoaded
        log("showAd: videoLoaded=$videoLoaded, isLoading=${rewardedVideoOwner.isLoading()}")
        if (videoLoaded) {
            // show
            onShowAdvertising()
        } else {
            if (waitTimer != null) {
                log("showAd: already waiting...")
                return
            }
            requestAdAndWait()
        }
    }

    /**
     * Subscribing before showAd lets load events that arrive during the wait reach this
     * controller.
     */
    fun start() {
        subscribeAdEvents()
        showAd()
    }

    /**
     * Stops any wait and clears showing so showAd can run again; the ad listeners stay subscribed.
     */
    fun cancel() {
        stopWaitTimer()
        showing = false
    }

    /**
     * Besides the timer and the ad listeners, only the loadStarted and waitFinished signals are
     * cleared here.
     */
    fun dispose() {
        stopWaitTimer()
        unsubscribeAdEvents()
        loadStartedSignal.removeAll()
        waitFinishedSignal.removeAll()
    }

    /**
     * Resets the count and treats each timer event as 1000 ms. Events 1 to 4 fire timerTickSignal;
     * on event 5, elapsedMillis reaches 5000 and the wait finishes.
     */
    private fun startWaitTimer() {
        log("startTimer")
        if (waitTimer != null) throw IllegalStateException("waitTimer NOT null")
        elapsedMillis = 0
        val timer = DelayTimer(1000)
        timer.event.add(waitTickListener)
        timer.start()
        waitTimer = timer
    }

    /**
     * Handles a null timer, so cancel and dispose can call it when no wait is running. Clearing
     * waitTimer allows startWaitTimer again.
     */
    private fun stopWaitTimer() {
        log("stopTimer")
        waitTimer?.let { timer ->
            timer.event.remove(waitTickListener)
            timer.stop()
        }
        elapsedMillis = 0
        waitTimer = null
    }

    private val waitTickListener = EventListener<Event> {
        elapsedMillis += 1000
        log("onWaitTimerTick: $elapsedMillis of $elapsedMillisLimit")
        if (!waitSkipped && elapsedMillis >= elapsedMillisLimit) {
            onWaitFinish()
        } else {
            fireTimerTick()
        }
    }

    private fun unsubscribeAdEvents() {
        rewardedVideoOwner.onAdLoadError.remove(videoLoadErrorListener)
        rewardedVideoOwner.onRewarded.remove(rewardedListener)
        rewardedVideoOwner.onAdClosed.remove(videoClosedListener)
        rewardedVideoOwner.onAdLoaded.remove(videoLoadedListener)
        interstitialOwner.onClosed.remove(interstitialClosedListener)
    }

    /**
     * Removing the listeners first keeps later events from the shared owners from reaching this
     * controller after its result is out.
     */
    fun postResult(result: AdState) {
        unsubscribeAdEvents()
        resultSignal.dispatch(ResultEvent(result))
    }

    private fun log(s: String) {
        Log2.i("RewardedAdsController", s)
    }

    /**
     * Rechecks what is actually loaded, because the wait may have ended by timeout with nothing
     * ready. The video takes precedence over the interstitial. Displaying the ad is left to
     * listeners of the two shown signals.
     */
    private fun onShowAdvertising() {
        showing = false
        val videoLoaded = !disabled && rewardedVideoOwner.isLoaded
        log("onShowAdvertising: videoLoaded=$videoLoaded")
        if (videoLoaded) {
            videoShownSignal.dispatch(null)
        } else if (interstitialOwner.isLoaded) {
            interstitialShownSignal.dispatch(null)
        } else {
            // no ads -> failed
            postResult(AdState(4))
            return
        }
    }

    /**
     * Load events count only while a show is pending and the wait timer is running. On success the
     * wait ends at once; on error it ends only if the interstitial is already loaded, otherwise
     * the timeout decides.
     */
    private fun onVideoLoadStatus(loaded: Boolean) {
        if (paused || disabled) return
        if (!showing) {
            return
        }
        if (waitTimer == null) {
            return
        }
        if (loaded) {
            onWaitFinish()
            return
        }
        if (interstitialOwner.isLoaded) {
            onWaitFinish()
            return
        }
    }

    /**
     * Stopping the timer first resets elapsedMillis, so getWaitSeconds returns 0 inside
     * waitFinished listeners.
     */
    private fun onWaitFinish() {
        log("onWaitFinish")
        stopWaitTimer()
        waitFinishedSignal.dispatch(null)
        onShowAdvertising()
    }

    /**
     * Uses integer division, so 3000 ms gives 3 and 4999 ms gives 4.
     */
    fun getWaitSeconds(): Int {
        return (elapsedMillis / 1000).toInt()
    }

    private fun finishAfterVideo() {
        unsubscribeAdEvents()
        val status = if (rewardedVideoOwner.isRewarded) AdState(1) else AdState(2)
        postResult(status)

    }

    fun getWaitFinishedSignal(): Signal<Any> {
        return waitFinishedSignal
    }

    fun getLoadStartedSignal(): Signal<Any> {
        return loadStartedSignal
    }

    fun getTimerTickSignal(): Signal<Any> {
        return timerTickSignal
    }

    private fun fireTimerTick() {
        timerTickSignal.dispatch(null)
    }

    fun getResultSignal(): Signal<ResultEvent> {
        return resultSignal
    }

    /** The result signal, as the paid feature dialog listens to it. */
    val onFinish: Signal<ResultEvent>
        get() = resultSignal

    fun getInterstitialShownSignal(): Signal<Any> {
        return interstitialShownSignal
    }

    fun getVideoShownSignal(): Signal<Any> {
        return videoShownSignal
    }

    fun getRewardedVideoOwner() = rewardedVideoOwner

    fun getInterstitialOwner() = interstitialOwner

    /**
     * Forwards only to the rewarded video owner.
     */
    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun resume() {
        rewardedVideoOwner.resume()
    }

    companion object {
        /**
         * Does nothing unless the license is free. Each owner loads only if it is neither loading
         * nor loaded, so repeated calls do not restart a load.
         */
        fun preloadAds() {
            if (!YoModel.licenseManager.isFree) return
            val ad = YoModel.ad
            val rewardedVideoOwner = ad.rewardedVideoOwner
            if (!rewardedVideoOwner.isLoading() && !rewardedVideoOwner.isLoaded) rewardedVideoOwner.load()
            val interstitialOwner = ad.interstitialOwner
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) interstitialOwner.load()
        }

        fun preload() = preloadAds()

        /** The overflow menu may lead to a paid feature, so its ads are loaded when it opens. */
        @JvmStatic
        fun onOverflowMenuOpen() = preloadAds()
    }
}
