/*
 * An Event of type "badge" carrying the Badge it concerns.
 */
package pelsaLix

import rs.lib.mp.event.Event

class BadgeEvent(val badge: Badge) : Event("badge")
