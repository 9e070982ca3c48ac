package sky.eraser

import app.globals.AppServices
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.options.GeneralSettings

// The editor model's calls on the app's holders, in the forms it makes them.

internal fun AppServices.getLandscapeStorage(): LandscapeStorage = landscapeStorage

internal fun GeneralSettings.setSavedAuthorLandscapeCounter(value: Long) {
    savedAuthorLandscapeCounter = value
}
