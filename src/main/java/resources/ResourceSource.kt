package resources

import android.content.Context

/**
 * The app's resources as a widget controller reaches them: those of the context it runs in.
 */
class ResourceSource(private val context: Context)
