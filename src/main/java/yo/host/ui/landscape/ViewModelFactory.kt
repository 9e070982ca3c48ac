/*
 * Creates view models for ViewModelProvider. PritaVanViewModel is delegated to
 * LandscapeUiViewModelFactory, and any other class is built through its public no-argument
 * constructor. One shared factory is created lazily on first use.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.pritavan.PritaVanViewModel
import app.landscape.ui.LandscapeUiViewModelFactory

class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val result: ViewModel = if (modelClass == PritaVanViewModel::class.java) {
            LandscapeUiViewModelFactory().create(modelClass)
        } else {
            // A class without a public no-argument constructor makes getConstructor throw
            // NoSuchMethodException.
            modelClass.getConstructor().newInstance()
        }
        return result as T
    }

    companion object {
        private val lazyInstance = lazy { ViewModelFactory() }
        val instance: ViewModelFactory
            /**
             * Renamed for the JVM so that this getter does not clash with the getInstance()
             * function below.
             */
            @JvmName("instance") get() = lazyInstance.value

        fun getInstance(): ViewModelFactory {
            return lazyInstance.value
        }
    }
}
