package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Event listener that resumes the waiting continuation with Unit on any event. It must fire only
 * once per continuation.
 */
class LoadRetryCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
