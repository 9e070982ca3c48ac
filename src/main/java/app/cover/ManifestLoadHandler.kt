/*
 * Handles the end of a landscape manifest load. On success it gives the item the collection's info
 * if the item has none, then refreshes the view model's menu and current landscape. In every case
 * it reports the outcome through onManifestReady and clears the view model's task reference.
 */
package app.cover

import app.common.Log2
import app.pritavan.LandscapeItem
import rs.lib.mp.event.Event
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * A callback for [LandscapeManifestLoadTask] completion.
 */
internal class ManifestLoadHandler (
    private val task: LandscapeManifestLoadTask,
    private val landscapeItem: LandscapeItem,
    private val viewModel: LandscapeCardViewModel
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        if (task.isSuccess) {
            Log2.i("PritaVan::LandscapeCardViewModel", "manifest loaded=${task.isSuccess}")
            val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)
            if (landscapeInfo != null) {
                // Info the item already carries is kept; only a null info is filled in.
                if (landscapeItem.info == null) {
                    landscapeItem.info = landscapeInfo
                }
                viewModel.updateMenuState()
                viewModel.currentLandscape.value = landscapeItem
            }

        }

        val onReady = viewModel.onManifestReady
        onReady?.invoke(task.isSuccess)
        viewModel.manifestLoadTask = null
    }
}
