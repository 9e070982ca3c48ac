/*
 * Resumes the stored continuation with Unit when any event arrives, ignoring the event. A
 * continuation may be resumed only once, so the listener must fire at most once.
 */
package comments

import rs.lib.mp.event.Event
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BlockUserCallback(
  private val continuation: Continuation<Unit>,
) : Function1<Event, Unit> {
  override fun invoke(it: Event) {
    continuation.resume(Unit)
  }
}
