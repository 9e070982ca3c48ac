/*
 * An event of type "rsControl" that holds the control it was created for.
 */
package app.ui

import rs.lib.mp.event.Event

class ControlEvent(private val control: UiControl) : Event("rsControl")
