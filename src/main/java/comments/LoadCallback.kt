package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the suspended coroutine with Unit when any event fires. The event's payload is not read,
 * and a second event would resume twice.
 */
class LoadCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
