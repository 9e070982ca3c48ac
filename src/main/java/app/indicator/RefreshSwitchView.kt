/*
 * Round refresh indicator: a circle sprite with an icon centred on it, pivoted at the circle's
 * centre so rotation spins it in place. Colours and alphas come from the stage's uiManager style
 * values. They are re-applied on every ticker event while on stage; the listener is added on stage
 * add and removed on stage removal. circle and icon are lateinit and must be assigned before
 * doInit runs.
 */
package app.indicator

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import app.ui.UiControl

class RefreshSwitchView : UiControl() {
   private var switchName = "RefreshSwitch"
   private val colorListener = object : EventListener<Event> {
      override fun onEvent(value: Event) {
         applyColors()
      }
   }
   override fun getStyleName(): String = this.switchName

   override fun doInit() {
      circle.setSizeMode(2)
      this.addChild(circle)
      this.setSize(circle.getWidth(), circle.getHeight())
      // A centre pivot makes the controller's setRotation spin the view about its middle.
      this.setPivotX(circle.getWidth() / 2)
      this.setPivotY(circle.getHeight() / 2)
      icon.setSizeMode(2)
      this.addChild(icon)
      // Example: a 48-wide circle and a 24-wide icon put the icon at x 12.
      icon.setX(circle.getWidth() / 2 - icon.getWidth() / 2)
      icon.setY(circle.getHeight() / 2 - icon.getHeight() / 2)
   }

   override fun doStageAdded() {
      super.doStageAdded()
      this.requireStage().uiManager.getTicker().addListener(colorListener)
      this.applyColors()
   }

   override fun doStageRemoved() {
      super.doStageRemoved()
      this.requireStage().uiManager.getTicker().removeListener(colorListener)
   }

   private fun applyColors() {
      // Requires a stage, so it is only called while the view is attached.
      val style = this.requireStage().uiManager
      var n = style.getColor("backgroundColor")
      val a: Float = style.getAlpha("backgroundAlpha")
      circle.setColor(n)
      circle.setAlpha(a)
      n = style.getColor("color")
      val alpha: Float = style.getAlpha("alpha")
      icon.setColor(n)
      icon.setAlpha(alpha)
   }

   companion object {}

   lateinit var circle: TextureSprite
   lateinit var icon: TextureSprite
}
