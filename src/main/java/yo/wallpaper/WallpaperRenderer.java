/*
 * Links the wallpaper engine's moment model to its GL surface. While listening, each onChange
 * event requests an apply on the current thread controller and then a render on the engine's
 * GLSurfaceView. setListening is idempotent: the listener is added or removed only when the flag
 * actually changes, so repeated calls never register it twice.
 */
package yo.wallpaper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadControllerRegistry;

import app.log.Logger;

import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Requests a render of the wallpaper whenever the moment model changes.
 */
public class WallpaperRenderer {
  private WallpaperController renderer;
  private EventListener momentListener = new EventListener<Event>() {
    @Override
    public void onEvent(Event e) {
      Logger.info("BackgroundUpdate.onMomentModelChange()");
      ThreadControllerRegistry.getCurrentController().getThreadHandler().requestApply();
      renderer.getEngine().glSurfaceView.requestRender();
    }
  };
  private boolean listening = false;

  public WallpaperRenderer(WallpaperController r) {
    renderer = r;
  }

  /**
   * Subscribes to or unsubscribes from moment model changes.
   */
  public void setListening(boolean v) {
    if (listening == v) return;
    listening = v;
    // The model is looked up through the engine on every toggle, so the engine must be available
    // whenever listening changes.
    MomentModel momentModel = renderer.getEngine().glModel.getMomentModel();
    if (!v) {
      momentModel.onChange.remove(momentListener);
      return;
    }
    momentModel.onChange.add(momentListener);
  }

  public void stopListening() {
    setListening(false);
  }
}
