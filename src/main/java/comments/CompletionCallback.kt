package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Event listener that resumes its continuation with Unit on any event. It must fire at most once,
 * since a continuation resumes once.
 */
class CompletionCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
