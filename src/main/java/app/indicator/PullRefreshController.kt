/*
 * Drives a pull-to-refresh indicator over the landscape. Scroll-move events measure how far the
 * finger has moved below the touch start, and speed stores that distance in density units. Speed
 * sets the RefreshSwitchView's alpha, icon alpha and rotation, and the raw distance is added to
 * the input offset to give the view's target Y. applyPosition either runs a reusable 400 ms slide
 * tween, with a frame-end listener keeping visuals in step with the moving view until the tween
 * ends, or sets the position directly. A pinch end resets the distance and requests a weather
 * update when the last speed was above 60. release() detaches the touch listeners and cancels the
 * tween.
 */
package app.indicator

import app.common.App
import app.state.Devices
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.util.FloatMath
import app.animation.SlideTweens
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import app.hud.HudScreen
import app.ui.UiControl
import yo.lib.mp.gl.landscape.core.LandscapeTouchController

open class PullRefreshController(private val screen: HudScreen) {
   /**
    * All position fields start as NaN. NaN never compares equal, so the first setInput and
    * applyPosition calls never take their early return.
    */
   private var inputOffset = java.lang.Float.NaN
   private var switchView: RefreshSwitchView? = null
   private var tween: Tween? = null
   private var targetY = java.lang.Float.NaN
   private var appliedY = java.lang.Float.NaN
   private var inputY = java.lang.Float.NaN
   private var velocity = java.lang.Float.NaN
   private val motionListener = object : EventListener<Any?> {
      override fun onEvent(value: Any?) {
      }
   }
   private val frameListener = object : EventListener<Any?> {
      override fun onEvent(value: Any?) {
         // Zeroes the pull distance so the target falls back to inputOffset.
         velocity = 0.0f
         applyPosition()
         // Pulled far enough: ask for a weather update
         if (speed > 60.0f) {
            requestWeatherUpdate()
         }
      }
   }
   private val touchListener = object : EventListener<PixiEvent> {
      override fun onEvent(event: PixiEvent) {
         val start = checkNotNull(findLandscapeCore().touchStartPoint)
         // Upward moves clamp to 0. Example: start y 100, event y 280 and density 2 give a
         // distance of 180 and a speed of 90, which is enough to trigger an update on pinch end.
         val velocity = Math.max(0.0f, event.getY() - start.y)
         speed = velocity / Devices.density()
         updateVisuals(speed)
         // Qualified because the local val shadows the field.
         this@PullRefreshController.velocity = velocity
         applyPosition()
      }
   }
   private val tweenListener: AnimationListener = object : AnimationListener() {
      override fun onAnimationEnd(animation: Animation2) {
         val signal = screen.requireStage().renderer.onFrameEnd
         // The per-frame sync is only needed while the tween runs.
         signal.removeListener(stageListener)
      }
   }
   private val stageListener = object : EventListener<Any?> {
      override fun onEvent(value: Any?) {
         val view: RefreshSwitchView = checkNotNull(switchView)
         if (java.lang.Float.isNaN(view.getY())) {
            return
         }
         // Uses the animated Y minus the offset, in density units, so the visuals follow the view
         // mid-slide rather than the finger.
         updateVisuals(Math.max(0.0f, view.getY() - inputOffset) / Devices.density())
      }
   }
   private var speed = java.lang.Float.NaN

   init {
      val touchController: LandscapeTouchController = this.findLandscapeCore()
      touchController.onScrollStart.addListener(motionListener)
      touchController.onScrollMove.addListener(touchListener)
      touchController.onPinchEnd.addListener(frameListener)
   }

   private fun applyPosition() {
      val view: RefreshSwitchView = switchView ?: return
      val newY = inputY
      val newTarget = inputOffset + velocity
      // Skips when neither the input Y nor the target has changed.
      if (appliedY == newY && targetY == newTarget) {
         return
      }
      appliedY = newY
      targetY = newTarget
      val touchController: LandscapeTouchController = this.findLandscapeCore()
      if (!touchController.isLocked && view.getAlpha() != 0.0f) {
         var tween = this.tween
         if (tween == null) {
            // The tween is created once and reused; its end listener is added only at creation.
            tween = SlideTweens.slideVertical(view)
            tween.setDuration(400L)
            this.tween = tween
            tween.addListener(this.tweenListener)
         }

         tween.setTarget(newTarget)
         // A running tween is cancelled and restarted so it heads for the new target.
         if (tween.isRunning()) {
            tween.cancel()
         }

         tween.start()
         val signal = screen.requireStage().renderer.onFrameEnd
         signal.addListener(this.stageListener)
      } else {
         view.setX(appliedY)
         view.setY(targetY)
      }
   }

   fun release() {
      val touchController: LandscapeTouchController = this.findLandscapeCore()
      touchController.onScrollStart.removeListener(motionListener)
      touchController.onScrollMove.removeListener(touchListener)
      touchController.onPinchEnd.removeListener(frameListener)
      val tween = this.tween
      if (tween != null) {
         tween.cancel()
         this.tween = null
         val signal = screen.requireStage().renderer.onFrameEnd
         // The frame-end listener may already have been removed by onAnimationEnd.
         if (signal.hasListener(this.stageListener)) {
            signal.removeListener(this.stageListener)
         }
      }
   }

   protected fun updateVisuals(speed: Float) {
      // Example: a speed of 32.5 maps to alpha 0.5 and icon alpha 0.35. Above 60, the icon alpha
      // jumps to 1.
      val alpha: Float = FloatMath.mapRange(speed, 5.0f, 60.0f, 0.0f, 1.0f)
      val view: RefreshSwitchView = this.switchView ?: return
      view.setAlpha(alpha)
      var iconAlpha: Float = FloatMath.mapRange(speed, 5.0f, 60.0f, 0.0f, 0.7f)
      if (speed > 60.0f) {
         iconAlpha = 1.0f
      }
      val styleAlpha: Float = view.requireStage().uiManager.getAlpha("alpha")
      view.icon.setAlpha(iconAlpha * styleAlpha)
      // A speed of 60 gives a rotation of π.
      view.setRotation((speed * Math.PI / 60.0f).toFloat())
   }

   /**
    * Creates and inits the view on first access. Until then, applyPosition and updateVisuals
    * return early.
    */
   val view: UiControl
      get() {
         var switchView: RefreshSwitchView? = this.switchView
         if (switchView == null) {
            switchView = RefreshSwitchView()
            this.switchView = switchView
            switchView.init()
         }
         return switchView
      }

   fun setInput(y: Float, offset: Float) {
      // Re-applies only when y or offset changes.
      if (inputY == y) {
         if (inputOffset == offset) {
            return
         }
      }
      inputY = y
      inputOffset = offset
      this.applyPosition()
   }

   private fun findLandscapeCore(): LandscapeTouchController {
      return this.screen.landscapeNest.getTouchController()
   }

   private fun requestWeatherUpdate() {
      App.getThreadController().post {
         // No update is requested while the view reports busy.
         if (screen.view.isBusy()) {
            return@post
         }
         val details = java.util.HashMap<String, String>()
         details.put("name", "pull_update_weather")
         screen.view.loadWeather()
      }
   }

   companion object
}
