package app.landscape.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.common.Platform
import app.pritavan.PritaVanViewModel
import app.display.DisplayUtils
import utils.SceneContext

class LandscapeUiViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only PritaVanViewModel is supported; any other class fails fast here instead
        // of being built without browseAvailable set.
        if (modelClass != PritaVanViewModel::class.java) throw Error("Not implemented for ${modelClass.name}")
        // Reflection needs a public no-arg constructor on the view model.
        val createdViewModel = modelClass.getConstructor().newInstance()
        (createdViewModel as PritaVanViewModel?)?.browseAvailable =
            DisplayUtils.isBrowseAvailable(Platform.context, SceneContext.current)
        return createdViewModel
    }

    companion object {

        /**
         * Created on first use and shared, since the factory holds no state of its own.
         */
        val instance: ViewModelProvider.Factory by lazy { LandscapeUiViewModelFactory() }
    }
}
