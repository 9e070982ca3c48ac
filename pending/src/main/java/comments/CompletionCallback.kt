package comments

import rs.lib.mp.event.Event
import s3.f_2

class CompletionCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * The event's contents are ignored; only its arrival is passed on.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
