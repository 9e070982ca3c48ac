/*
 * Forwards each call to OceanLandscape2.onTick, casting the stored receiver first.
 */
package ocean

class PlayChangeReference(private val receiver: Any?) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        (this.receiver as OceanLandscape2).onTick(p1)
    }
}
