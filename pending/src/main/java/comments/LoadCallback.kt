package comments

import rs.lib.mp.event.Event
import s3.f_2

class LoadCallback(
  private val continuation: f_2<Unit>,
) : Function1<Event, Unit> {
  /**
   * Event contents are unused; only the notification matters here.
   */
  override fun invoke(it: Event) {
    continuation.b(Unit)
  }
}
