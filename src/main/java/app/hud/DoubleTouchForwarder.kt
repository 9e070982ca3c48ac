package app.hud

import rs.lib.mp.event.Event

/**
 * Forwards double-touch events to the landscape screen.
 */
private class DoubleTouchForwarder(private val landscape: HudScreen) : (Event) -> Unit {
  /**
   * Passes the event unchanged to onDoubleTouch, with no filtering here.
   */
  override fun invoke(event: Event) {
    landscape.onDoubleTouch(event)
  }
}
