/*
 * Adapts a one-argument function call to OceanLandscape2.onTick by casting the untyped receiver.
 */
package ocean

class PlayChangeListener(private val receiver: Any?) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        (this.receiver as OceanLandscape2).onTick(p1)
    }
}
