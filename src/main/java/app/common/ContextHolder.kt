package app.common

import android.content.Context

/**
 * Wraps the Android context.
 */
class ContextHolder(private val native: Context)
