package yo.lib.mp.gl.landscape.core

import app.bolt.BoltEvent
import rs.lib.mp.event.Signal

/**
 * What a landscape's thunderstorm tells its sky of each lightning bolt: its art is wanted
 * ([boltLoad]), it flashes ([boltFlash]), it is over ([boltFinish]), or no bolt is due ([boltIdle]).
 * Each event carries its bolt.
 */
class LightningEvents {
    val boltLoad = Signal<BoltEvent>()
    val boltFlash = Signal<BoltEvent>()
    val boltFinish = Signal<BoltEvent>()
    val boltIdle = Signal<BoltEvent>()
}
