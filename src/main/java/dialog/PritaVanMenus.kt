package dialog

import app.pritavan.ListDialogState
import app.pritavan.PritaVanViewModel
import rs.lib.mp.event.ValueSignal

/**
 * The organizer's add-landscape menu: the action sheet its view model fills.
 */
internal val PritaVanViewModel.addMenuState: ValueSignal<ListDialogState>
    get() = actionSheetState
