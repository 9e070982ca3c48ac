package app.debug

import app.pritavan.PritaVanViewModel
import app.util.Bundle2
import rs.lib.mp.event.Signal
import yo.lib.mp.model.ui.PritaVanResult

// The organizer view model's hooks under the names its controller binds by.

/** The arguments of a category the organizer asks to open. */
val PritaVanViewModel.selectionSource: Signal<Bundle2>
    get() = openCategorySignal

fun PritaVanViewModel.setOnResult(callback: (PritaVanResult) -> Unit) {
    onResult = callback
}

/** Called when the organizer has stayed hidden long enough to be dropped. */
fun PritaVanViewModel.setOnDisposeTimeTick(callback: () -> Unit) {
    onDisposeRequested = callback
}
