package comments

import rs.lib.mp.event.Event
import s3.f_2

class ReplyCompletionCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * Ignores the event payload; its arrival alone is signalled with Unit.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
