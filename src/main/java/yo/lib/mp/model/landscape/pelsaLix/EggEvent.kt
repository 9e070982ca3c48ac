/*
 * Event of type "egg" carrying the one egg that was found.
 */
package yo.lib.mp.model.landscape.pelsaLix

import rs.lib.mp.event.Event

class EggEvent(var egg: Egg) : Event("egg")
