package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Event listener that resumes its continuation with Unit when any event fires. It must fire at
 * most once.
 */
class ReplyAckCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
