/*
 * Decides whether to offer moving authored landscapes into the new storage on Android Q and later,
 * and runs that offer as a startup guide. The host calls shouldShowMigrationGuide first. On launch
 * the guide opens a storage permission wizard, stamps the show time and waits for the wizard's
 * result event. That result saves whether to show the offer again, finishes the guide and starts
 * the migration task only on OK. The wizard field is set on launch and cleared by the result or by
 * cancellation.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.os.Build
import app.landscape.migration.LandscapeMigrationTask
import app.menu.StorageAccessReason as MenuAction
import app.sound.TimeFormat
import permission.ui.StoragePermissionWizard
import rs.lib.mp.event.EventListener
import app.permissions.PermissionUtils as PermissionHelper
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import text.StringUtils
import java.io.File
import tutorial.AbstractGuide
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class LandscapesMigrationGuide(host: StartupGuideController) : AbstractGuide(host) {
    private var wizard: StoragePermissionWizard? = null

    override fun onLaunch() {
        // If a wizard is still in the field, a launch has already happened without a result or
        // finish in between; this assertion reports that case.
        StringUtils.assertNull(wizard, "Wizard NOT null")
        val host = host as StartupGuideController
        val fragment = host.mainFragment
        val wizard = StoragePermissionWizard(fragment, fragment.activityResultController)
        wizard.resultEvents.add(wizardListener)
        wizard.start(MenuAction.MIGRATION)
        this.wizard = wizard
        // The timestamp that the once-a-day check in shouldShowMigrationGuide reads is written at
        // launch, before the user answers.
        GeneralOptions.authoredLandscapesAndroidQMigrationGuide.timestamp = TimeFormat.now()
    }

    override fun onFinish() {
        super.onFinish()
        // Only once the guide is no longer active is the pending wizard cancelled and dropped, so
        // it is not left open after the guide ends.
        if (!active) {
            wizard?.cancel()
            wizard = null
        }
    }

    private fun launchMigration() {
        LandscapeMigrationTask().start()
    }

    private val wizardListener: EventListener<StoragePermissionWizard.Result> = EventListener { result: StoragePermissionWizard.Result? ->
        val oldSettings: GeneralOptions.ReminderGuide = GeneralOptions.authoredLandscapesAndroidQMigrationGuide
        // The wizard's show-again choice is copied before the field is cleared; checkNotNull
        // throws if the field was already cleared.
        oldSettings.toShow = checkNotNull(wizard).showAgain
        wizard = null
        // A result that arrives after the guide stopped still saves the choice, but it neither
        // finishes the guide again nor starts the migration.
        if (!active) return@EventListener
        finish()
        if (result == StoragePermissionWizard.Result.OK) {
            launchMigration()
        }
    }

    companion object {
        fun shouldShowMigrationGuide(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }
            val settings: GeneralOptions.ReminderGuide = GeneralOptions.authoredLandscapesAndroidQMigrationGuide
            // If the user do not want to show Migration Guide.
            if (!settings.toShow) {
                return false
            }
            // If migration already done.
            if (GeneralSettings.areLegacyLandscapesMovedToStorage) {
                return false
            }
            // Do not show guide too often.
            val nowMs = TimeFormat.now()
            val lastShownAt = settings.timestamp
            // Example: a last showing 20 hours ago on a previous day returns false here, while any
            // showing earlier today passes this check.
            if (!TimeFormat.isToday(lastShownAt) && nowMs - lastShownAt < 24 * 3600_000L) {
                return false
            }
            if (!PermissionHelper.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return false
            }
            // If there is no authored landscapes, auto-hide this offer.
            val rootPath = LandscapeStorage(context).getRootPath(1)
            // With no landscapes under this root, toShow is switched off for good, so later calls
            // stop at the toShow check above.
            if (LandscapeStorage.findLandscapes(File(rootPath)).isEmpty()) {
                settings.toShow = false
                return false
            }
            return true
        }
    }
}
