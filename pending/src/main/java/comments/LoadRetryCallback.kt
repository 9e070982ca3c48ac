package comments

import rs.lib.mp.event.Event
import s3.f_2

class LoadRetryCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * The retry event's payload is ignored and Unit is passed on.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
