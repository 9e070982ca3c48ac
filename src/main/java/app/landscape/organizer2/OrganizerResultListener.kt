/*
 * A result callback that passes each result first to the optional listener and then to the dialog
 * controller; invoke simply forwards to onOrganizerResult.
 */
package app.landscape.organizer2

import yo.lib.mp.model.ui.PritaVanResult

internal class OrganizerResultListener(private val listener: ((PritaVanResult) -> Unit)?, private val controller: AwinDialogController) :
    (PritaVanResult) -> Unit {
    fun onOrganizerResult(r: PritaVanResult) {
        listener?.invoke(r)
        controller.handleLandscapeResult(r)
    }

    override fun invoke(p1: PritaVanResult) {
        onOrganizerResult(p1)
    }
}
