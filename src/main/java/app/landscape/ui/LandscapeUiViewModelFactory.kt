package app.landscape.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel
import app.state.Devices

class LandscapeUiViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only PritaVanViewModel is supported; any other class fails fast here instead
        // of being built without browseAvailable set.
        if (modelClass != PritaVanViewModel::class.java) throw Error("Not implemented for ${modelClass.name}")
        // Reflection needs a public no-arg constructor on the view model.
        val createdViewModel = modelClass.getConstructor().newInstance()
        // Browsing for a landscape file needs a document picker, which TVs lack.
        (createdViewModel as PritaVanViewModel?)?.browseAvailable = !Devices.isTv()
        return createdViewModel
    }

    companion object {

        /**
         * Created on first use and shared, since the factory holds no state of its own.
         */
        val instance: ViewModelProvider.Factory by lazy { LandscapeUiViewModelFactory() }

        /** The shared factory, as the dialogs ask for it. */
        fun create(): ViewModelProvider.Factory = instance
    }
}
