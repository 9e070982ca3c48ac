package comments

import rs.lib.mp.event.Event
import s3.f_2

class BlockUserCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * The block event's contents are ignored; only its arrival counts.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
