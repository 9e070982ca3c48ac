package sky.eraser

import android.content.Context
import app.common.AppContext
import app.common.Log2
import app.diagnostics.Analytics2
import app.globals.AppServices
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings

// The editor model's calls on the app's holders, in the forms it makes them.

internal operator fun AppContext.invoke(): AppContext = this

internal val AppContext.context: Context
    get() = getContext()

internal val Analytics2.Companion.instance: Analytics2.Companion
    get() = this

internal fun AppServices.getLandscapeStorage(): LandscapeStorage = landscapeStorage

internal fun GeneralSettings.setSavedAuthorLandscapeCounter(value: Long) {
    savedAuthorLandscapeCounter = value
}

internal fun Log2.debug(tag: String, format: String, vararg args: Any?) = debug(tag, String.format(format, *args))
