/*
 * Chooses upgrade steps from the install version code kept in GeneralOptions. Quick setting
 * changes are made right away, inside addMigrationTasks. Slower work is appended to the given
 * CompositeTask and runs only when that task runs. Most steps also check a settings flag, so a
 * step whose flag has been written is not repeated on later calls. The provider-id migration is
 * the exception: it is queued every time.
 */
package app.migration;

import android.content.Context;
import android.os.Build;


import app.common.App;
import app.common.AppContext;
import app.log.Logger;
import app.globals.AppServices;
import app.landscape.migration.LandscapeMigrationTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.CoroutineTask;

import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class MigrationTasks {
    /**
     * Captured once, when the object is built, and used later by the background database deletion.
     */
    private Context context = AppContext.getInstance().getContext();

    public void addMigrationTasks(CompositeTask task) {
        GeneralOptions options = GeneralOptions.INSTANCE;

        if (options.getInstallVersionCode() < 844) {
            // Fills the session count from the launch count only while the session count is still
            // zero. For example, 0 sessions and 12 launches become 12 sessions, while 0 launches
            // leaves the count unchanged.
            if (GeneralSettings.getActivitySessionCount() == 0 && GeneralSettings.getLaunchCount() > 0) {
                GeneralSettings.setActivitySessionCount(GeneralSettings.getLaunchCount());
            }
        }

        if (options.getInstallVersionCode() < 1335) {
            if (!GeneralOptions.getSeenLandscapeButtonMoved_2_35()) {
                GeneralOptions.setSeenLandscapeButtonMoved_2_35(true);
                GeneralOptions.setWasAnyLandscapeSelected(false);
                GeneralOptions.setWasLandscapeButtonTapped(false);
            }
        }

        // Requires the Unlimited edition, Android below API 29 and an install code below 694. The
        // task's own doFinish writes MIGRATION_KEY, which stops it being queued again.
        if (YoModel.edition == Edition.UNLIMITED && Build.VERSION.SDK_INT < 29) {
            if (options.getInstallVersionCode() < 694) {
                if (!GeneralSettings.getBoolean(UnlimitedLandscapeRenameTask.MIGRATION_KEY, false)) {
                    task.add(new UnlimitedLandscapeRenameTask());
                }
            }
        }

        if (options.getInstallVersionCode() < 655) {
            if (!GeneralSettings.getBoolean("weather_database_droped", false)) {
                // Runs on the background dispatcher. It removes the database file together with
                // its -shm and -wal companions, then records the flag.
                task.add(new CoroutineTask(App.INSTANCE.getBackgroundDispatcher()) {
                    @Override
                    public void doRun() {
                        Context context = MigrationTasks.this.context;
                        context.getDatabasePath("weather.db").delete();
                        context.getDatabasePath("weather.db-shm").delete();
                        context.getDatabasePath("weather.db-wal").delete();
                        GeneralSettings.setBoolean("weather_database_droped", true);
                    }
                });
            }
        }

        if (options.getInstallVersionCode() < 1006) {
            if (!GeneralSettings.getBoolean("upgraded_to_2_27_7", false)) {
                options.setWasPhotoLandscapeMade(false);
                GeneralOptions.setNextOfferLaunchCount("photoLandscape", 0L);
                GeneralSettings.setBoolean("upgraded_to_2_27_7", true);
            }
        }

        // Uses <= rather than <, so installs at exactly 1045 are included too.
        if (options.getInstallVersionCode() <= 1045) {
            if (!GeneralSettings.getBoolean("upgraded_to_2_29_16", false)) {
                Logger.info("MigrationController", "upgraded_to_2_29_16");
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull("com.yowindow.ocean");
                // The trial fields are reset immediately, but the flag is only written by the
                // queued background step. If that step never runs, the trial reset happens again
                // on the next call.
                landscapeInfo.setTrialDaysCounter(7);
                landscapeInfo.setTrialTimestamp(App.getTimeMillis());
                landscapeInfo.setRewardedTrial(false);
                landscapeInfo.apply();
                task.add(new CoroutineTask(App.INSTANCE.getBackgroundDispatcher()) {
                    @Override
                    public void doRun() {
                        YoModel.INSTANCE.getShowcaseRepo().deleteShowcaseRecords();
                        GeneralSettings.setBoolean("upgraded_to_2_29_16", true);
                    }
                });
            }
        }

        // Queued unconditionally, because the task itself does nothing when no provider ids are
        // left to move.
        task.add(new ProviderIdMigrationTask());

        if (options.getInstallVersionCode() < 904 && !GeneralSettings.isFixAerisStationPrefixesMigrated()) {
            task.add(new FixAerisStationPrefixesTask());
        }

        // Both conditions must hold, so the landscape migration waits until the storage reports it
        // is initialized.
        boolean landscapeStorageMigrationNeeded = LandscapeMigrationTask.isMigrationNeeded() && AppServices.landscapeStorage.isInitialized();
        if (landscapeStorageMigrationNeeded) {
            task.add(new LandscapeMigrationTask());
        }
    }
}
