/*
 * Wraps the subscription dialog in a startup guide that launches on start. The guide shows the
 * dialog on launch, keeps a reference to it and dismisses it silently when the guide is disposed.
 */
package app.guide

import tutorial.AbstractGuide

/**
 * Shows a modal offer to subscribe via RuStore.
 */
class RuStoreSubscriptionGuide(controller: StartupGuideController) : AbstractGuide(controller) {
    private var dialog: RuStoreSubscriptionDialog? = null

    init {
        launchOnStart = true
    }

    override fun onLaunch() {
        val host = host as StartupGuideController
        val mainFragment = host.mainFragment
        val context = mainFragment.requireContext()
        val dialog = RuStoreSubscriptionDialog(context, mainFragment)
        dialog.show()

        this.dialog = dialog
    }

    override fun onDispose() {
        dialog?.dismissSilently()
    }
}
