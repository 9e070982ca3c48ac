package jobs

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

object JobFactory {
    /** A new supervisor job for a scope of its own: one failing child does not cancel the others. */
    val JOB: CompletableJob
        get() = SupervisorJob()
}
