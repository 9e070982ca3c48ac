/*
 * Runs a WeatherCachePurgeTask as periodic background work and reports success once the task
 * signals it has finished. startWork's future hands its completer through runWork and YoHost.post
 * to startPurge, which stores it and starts the task, and onTaskFinished completes it. purgeTask
 * marks a live run: cancelling the future cancels the task and clears the field, after which a
 * late finish signal leaves the completer untouched.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.host.YoHost;

import app.tasks.WeatherCachePurgeTask;

import app.common.DebugFlags;

import app.state.Devices;

import rs.lib.mp.event.Event;
import app.log.Logger;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    /**
     * Non-null only from startTask until the run finishes or is cancelled.
     */
    private WeatherCachePurgeTask purgeTask;

    public static void enqueue(Context context) {
        Logger.i("WeatherCachePurgeWorker", "enqueue");
        // The job repeats every 8 days, or every 45 minutes in debug builds. Its constraints are
        // empty, so no network or charging condition applies.
        long period = 8;
        TimeUnit unit = TimeUnit.DAYS;
        if (DebugFlags.isDebug) {
            period = 45;
            unit = TimeUnit.MINUTES;
        }

        Constraints constraints = new Constraints.Builder()
                .build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, period, unit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        WorkManager instance = WorkManager.getInstance(context);
        if (Devices.workManagerEnabled) {
        // KEEP leaves an existing "weather_cache" schedule in place, so repeated calls do not
        // reset its period.
        instance.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    private void onTaskFinished(Event event) {
        Logger.i("WeatherCachePurgeWorker", "finished");
        // Once onWorkerCancel has cleared the task, a finish signal that still arrives returns
        // here without setting the completer.
        if (purgeTask == null) return;
        purgeTask = null;
        completer.set(ListenableWorker.Result.success());
    }

    private void startPurge(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        startTask();
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        if (future.isCancelled()) onWorkerCancel();
    }

    private void onWorkerCancel() {
        Logger.i("WeatherCachePurgeWorker", "onWorkerCancel");
        if (purgeTask == null) return;
        // The running task is stopped when WorkManager cancels the future, and clearing the field
        // makes any later finish signal a no-op.
        purgeTask.cancel();
        purgeTask = null;
    }

    private void startTask() {
        Logger.i("WeatherCachePurgeWorker", "startTask");
        purgeTask = new WeatherCachePurgeTask();
        // The listener is added before start(), so a finish raised during start is still seen.
        purgeTask.onFinishSignal.add((e)-> {
            onTaskFinished((Event)e);
        });
        purgeTask.start();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.i("WeatherCachePurgeWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture((completer) -> {
            return WeatherCachePurgeWorker.this.runWork(completer);
        });
        future.addListener(()-> {
            WeatherCachePurgeWorker.this.onFutureDone(future);
        }, HandlerExecutor.Companion.getInstance());
        return future;
    }

    private Object runWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The purge is posted through YoHost rather than run in the resolver, so startWork returns
        // the pending future at once.
        YoHost.getInstance().post(()-> WeatherCachePurgeWorker.this.startPurge(completer));
        return this;
    }

    public WeatherCachePurgeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
