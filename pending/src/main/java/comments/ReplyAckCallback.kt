package comments

import rs.lib.mp.event.Event
import s3.f_2

class ReplyAckCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * Any event, whatever it carries, completes the wait with Unit.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
