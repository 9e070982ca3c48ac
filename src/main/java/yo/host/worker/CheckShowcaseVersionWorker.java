/*
 * Reloads the landscape showcase through the repository on a schedule and, after a successful
 * load, decides whether to start CheckNewLandscapesWorker. startWork builds a future whose
 * completer postCheck passes through YoHost.post to runCheck and checkForUpdates, which requests a
 * load and waits for the repository's load-finished event. onCheckFinished completes with retry on
 * error, or runs scheduleNewLandscapesCheck and completes with success. enqueue registers the
 * periodic job, and enqueueDelayed registers a one-off run, both under the unique name "showcase".
 */
package yo.host.worker;

import app.sound.TimeFormat;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.host.YoHost;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

import app.common.DebugFlags;
import app.state.Devices;
import app.log.Logger;

/**
 * This worker checks for updates of the showcase (landscapes).
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {
    /**
     * Stored so that onCheckFinished can remove the same listener instance it was called through.
     */
    private EventListener<Task> loadListener;

    public CheckShowcaseVersionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    private void runCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        checkForUpdates(completer);
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        Logger.i("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        // While a load is already running, this run completes as success at once, without waiting
        // for that load and without running scheduleNewLandscapesCheck.
        if (repo.isShowcaseLoading()) {
            Logger.i("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }
        repo.requestLoadShowcaseTask(true);
        // The lambda captures this run's completer, so the finish event settles this run's future.
        loadListener = (e) -> onCheckFinished(completer, e);
        repo.onShowcaseLoadFinished.add(loadListener);
    }

    private void onCheckFinished(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, Task task) {
        // A cancelled load is ignored and leaves the listener attached, so the next finished load
        // settles the future.
        if (task.isCancelled()) return;
        YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.remove(loadListener);
        Logger.i("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n"  + task.getError());
        if (task.getError() != null) {
            // Result.retry lets WorkManager run the job again under its backoff policy, and no
            // new-landscape check is scheduled.
            completer.set(ListenableWorker.Result.retry());
        } else {
            scheduleNewLandscapesCheck();
            completer.set(ListenableWorker.Result.success());
        }
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) onWorkerCancel();
    }

    private void onWorkerCancel() {
        Logger.i("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    private void scheduleNewLandscapesCheck() {
        // While a notification from an earlier check is still pending, no further check is
        // started.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            return;
        }
        long now = TimeFormat.currentGmtMillis();
        long newCheckGmt = GeneralSettings.getNewLandscapesCheckGmt();
        // Zero means no check time has been stored yet. For example, on a release install with
        // code 700, the first run stores now plus the interval and then returns at the time test
        // below; a later run at or past that time enqueues the check.
        if (newCheckGmt == 0) {
            newCheckGmt = now + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS;
            GeneralSettings.setNewLandscapesCheckGmt(newCheckGmt);
        }

        // Debug builds and installs older than version 644 check right away
        boolean supported = DebugFlags.isDebug || GeneralOptions.INSTANCE.getInstallVersionCode() < 644;
        // When supported holds, the deadline becomes now, so the time test passes and a check is
        // enqueued after every successful load.
        if (supported) {
            newCheckGmt = now;
        }
        if (now < newCheckGmt) {
            return;
        }
        // CheckNewLandscapesWorker.enqueue uses KEEP, so a check still pending absorbs this
        // request.
        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }


    public static void enqueue(Context context) {
        Logger.i("CheckShowcaseVersionWorker", "enqueue");
        // The job repeats every 25 hours, or every 60 minutes in debug builds, and only runs with
        // a connected network.
        long period = 25;
        TimeUnit unit = TimeUnit.HOURS;
        if (DebugFlags.isDebug) {
            period = 60;
            unit = TimeUnit.MINUTES;
        }
        Constraints myNetworkConstraint = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, period, unit)
                .addTag("showcase")
                .setConstraints(myNetworkConstraint)
                .build();
        WorkManager instance = WorkManager.getInstance(context);
        if (Devices.workManagerEnabled) {
        // Periodic KEEP leaves an existing "showcase" schedule as it is, so calling enqueue again
        // does not restart its period.
        instance.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.i("CheckShowcaseVersionWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture((completer) -> {
            return CheckShowcaseVersionWorker.this.postCheck(completer);
        });
        future.addListener(()-> {
            CheckShowcaseVersionWorker.this.onFutureDone(future);
        }, HandlerExecutor.Companion.getInstance());
        return future;
    }

    private Object postCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The check is posted through YoHost so the resolver returns at once; the returned object
        // only labels the future.
        YoHost.getInstance().post(()-> CheckShowcaseVersionWorker.this.runCheck(completer));
        return this;
    }

    public static void enqueueDelayed(long delayMs, Context context) {
        // The request shares the unique name "showcase" with the periodic job, and REPLACE cancels
        // any work under that name before enqueuing this one. It carries no network constraint and
        // is skipped when workManagerEnabled is false.
        WorkManager instance = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build();
        if (Devices.workManagerEnabled) {
        instance.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, request).enqueue();
        }
    }
}
