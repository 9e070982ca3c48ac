package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the held continuation with Unit on any event, ignoring the event. It must be triggered
 * no more than once.
 */
class ReplyCompletionCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
