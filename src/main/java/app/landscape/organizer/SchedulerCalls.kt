package app.landscape.organizer

import app.common.Scheduler

/** Ready: the host's launch work has finished, nothing is waiting. */
internal fun Scheduler.isReady(): Boolean = isIdle()
