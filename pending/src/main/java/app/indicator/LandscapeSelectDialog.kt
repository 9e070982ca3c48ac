/*
 * Shows a preview panel with a non-interactive title button over a two-column row of Select and
 * Cancel buttons. The panel is visible only while the screen's landscape settings are enabled, and
 * it checks this again when it is added to the stage and whenever the landscape controller fires
 * its changed event. Both button listeners read ids on the calling thread, do the model work in a
 * block posted to the App thread controller, and then post back to hide the panel. Each posted
 * block first checks isDisposed, because the dialog can be disposed while work is still queued.
 */
package app.indicator

import app.common.App
import ui.scroll.DebugContainer
import layout.DebugLayout
import layout.LayoutAlgorithm
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.hud.HudScreen
import app.ui.Button2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeSelectDialog(private val screen: HudScreen) : DebugContainer(buildStyle(screen)) {
   // Stores the previewed landscape for the current location, then hides the dialog
   private val selectListener = object : EventListener<Event> {
      override fun onEvent(value: Event) {
         val landscapeId = screen.getPreviewModel().getLandscape().id
         val location = screen.getView().getLocationModel().getCurrentLocation()
         // checkNotNull throws before anything is posted if the current location has no id.
         val locationId = checkNotNull(location.id)
         App.getThreadController().post {
            if (isDisposed) {
               return@post
            }
            val locationManager = location.locationManager
            // The info record is looked up by the resolved city id, not by the raw location id.
            val info = LocationInfoCollection.get(locationManager.resolveCityId(locationId))
            // Nothing is written when the preview already matches the assigned landscape, but the
            // panel still hides below.
            if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
               info.landscapeId = landscapeId
               info.apply()
               // The record is applied first, then the manager is invalidated and applied, so the
               // manager's refresh runs after the stored change.
               locationManager.invalidate()
               locationManager.apply()
            }
            screen.threadController.post {
               if (isDisposed) {
                  return@post
               }
               screen.getRequireLandscapeSettings().enabled = false
               updateVisibility()
            }
         }
      }
   }

   // Restores the landscape assigned to the current location, then hides the dialog
   private val cancelListener = object : EventListener<Event> {
      override fun onEvent(value: Event) {
         val selector = screen.getLandscapeSelector()
         // Cancel takes the location from the selector's selection, while Select uses the view's
         // current location.
         val locationId = checkNotNull(selector.getLocationSelection().getLocation().id)
         App.getThreadController().post {
            if (isDisposed) {
               return@post
            }
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            // The lookup runs on the App thread, and the selector is only touched in this second
            // posted block.
            threadController.post {
               if (isDisposed) {
                  return@post
               }
               selector.selectLandscape(landscapeId, false)
               screen.getRequireLandscapeSettings().enabled = false
               updateVisibility()
            }
         }
      }
   }

   /**
    * Keeps visibility in step with the landscape controller; registered in init and removed in
    * doDispose.
    */
   private val stageListener = object : EventListener<Event> {
      override fun onEvent(value: Event) {
         updateVisibility()
      }
   }

   init {
      val b = Button2()
      b.setInteractive(false)
      b.init()
      b.ensureLabel().setText(Localizer.get("Landscape") + " - " + Localizer.get("Preview"))
      b.apply()
      this.addChild(b)
      // Padding scales with DPI (a dpiScale of 2 gives 40), while the column count is fixed at 2.
      val f: Float = this.screen.requireStage().uiManager.dpiScale
      val layout = DebugLayout()
      layout.padding = 20.0F * f
      layout.columns = 2
      val c = DebugContainer(layout)
      this.addChild(c)
      val select = Button2()
      select.init()
      select.ensureLabel().setText(Localizer.get("Select"))
      c.addChild(select)
      select.onPress.addListener(selectListener)
      val cancel = Button2()
      cancel.init()
      cancel.ensureLabel().setText(Localizer.get("Cancel"))
      c.addChild(cancel)
      cancel.onPress.addListener(cancelListener)
      c.apply()
      this.screen.getRequireLandscapeController().getEvents().changed.addListener(stageListener)
   }

   /**
    * The controller outlives this dialog, so the listener has to be detached here or it would keep
    * firing into a disposed panel.
    */
   override fun doDispose() {
      this.screen.getRequireLandscapeController().getEvents().changed.removeListener(stageListener)
      super.doDispose()
   }

   /**
    * Settings may have changed while the dialog was off the stage, so visibility is synced again
    * on attach.
    */
   override fun doStageAdded() {
      super.doStageAdded()
      this.updateVisibility()
   }

   private fun updateVisibility() {
      this.setVisible(this.screen.getRequireLandscapeSettings().enabled)
      this.invalidate()
      this.apply()
   }

   companion object {
      /**
       * Lives in the companion because the superclass constructor needs the layout before the
       * instance exists. Padding is DPI-scaled, but the gap stays at 5.
       */
      private fun buildStyle(screen: HudScreen): LayoutAlgorithm {
         val f: Float = screen.requireStage().uiManager.dpiScale
         val layout = DebugLayout()
         layout.padding = 20.0F * f
         layout.gap = 5f
         return layout
      }
   }
}
