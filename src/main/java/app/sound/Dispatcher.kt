package app.sound

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine scope over one dispatcher, the UI thread's or the background pool's.
 */
class Dispatcher(override val coroutineContext: CoroutineContext) : CoroutineScope
