/*
 * Decides, as one-off background work, whether the landscape showcase holds new groups or
 * landscapes the user has not been notified about. startWork wraps the job in a future whose
 * completer runWork passes through YoHost.post to startCheck, and loadShowcase then asks the
 * showcase repository to read its database and listens for that read to finish. finishWhenLoaded
 * waits until the showcase model reports loaded, detaches the listener, runs checkNewLandscapes
 * and completes the future with success. The scan result goes to Analytics2, and a
 * pending-notification flag and the next check time go to GeneralSettings.
 */
package yo.host.worker;

import app.sound.TimeFormat;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.host.YoHost;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

import app.common.App;
import app.diagnostics.Analytics2;
import app.util.ThreadChecks;
import app.state.Devices;
import app.log.Logger;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set by startCheck and used once in finishWhenLoaded, so the future stays pending for as long
     * as the showcase is not loaded.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    /**
     * Kept in a field so that finishWhenLoaded removes the very listener instance that
     * loadShowcase added.
     */
    private final EventListener<Task> readListener = (e) -> onShowcaseRead(e);

    public CheckNewLandscapesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void finishWhenLoaded() {
        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        ShowcaseModel showcase = repo.getShowcaseModel();
        // While the model is not loaded, the listener stays attached, and the next read-finished
        // event calls this method again.
        if (!showcase.isLoaded()) return;

        repo.onReadShowcaseFinished.remove(readListener);
        checkNewLandscapes();
        completer.set(ListenableWorker.Result.success());
        Logger.i("CheckNewLandscapesWorker", "finished");
    }

    public static void enqueue(Context context) {
        Logger.i("CheckNewLandscapesWorker", "enqueue");
        WorkManager instance = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // The unique name "show_whats_new" with KEEP drops this request while an earlier one is
        // still enqueued or running, so repeated calls do not stack checks. Nothing is enqueued
        // when workManagerEnabled is false.
        if (Devices.workManagerEnabled) {
        instance.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
        }
        }

    private void startCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.completer = completer;
        loadShowcase();
    }

    private void onFutureDone(ListenableFuture<ListenableWorker.Result> future) {
        // Only cancellation is acted on, and it is only logged; a normal completion needs nothing
        // here.
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void onWorkerCancel(ListenableFuture<ListenableWorker.Result> future) {
        Logger.i("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    private void checkNewLandscapes() {
        App.INSTANCE.ensureInitialized();
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        long time = System.currentTimeMillis();
        boolean haveNewLandscapes = false;
        // The scan stops at the first hit: either a group whose local model is new and not
        // notified, or, in groups that pass the id test below, a landscape whose info is new and
        // not notified.
        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localGroupModel = groupModel.getLocalModel();
            if (localGroupModel.isNew && !localGroupModel.isNotified) {
                haveNewLandscapes = true;
                break;
            }
            // Landscapes of group 13 are not checked one by one
            if (!"13".equals("" + groupModel.getGroupId())) {
                for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                    // Each server landscape id is turned into a string, passed through
                    // resolvePhotoLandscapeId and looked up; an id with no LandscapeInfo is
                    // skipped rather than counted.
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(Integer.toString(groupModel.serverModel.landscapes.get(j).id)));
                    if (landscapeInfo != null && landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                        haveNewLandscapes = true;
                        break;
                    }
                }
                // The inner break leaves only the landscape loop, so this break is needed to end
                // the group loop too.
                if (haveNewLandscapes) break;
            }
        }
        Logger.infoFormat("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", haveNewLandscapes, System.currentTimeMillis() - time);
        Map<String, String> params = new HashMap<>();
        params.put("have_new", Boolean.toString(haveNewLandscapes));
        Analytics2.logEvent("new_landscapes_check", params);
        // When hasNew is true, a pending flag and a second analytics event are recorded; when it
        // is false, only "new_landscapes_check" with have_new=false is logged.
        if (haveNewLandscapes) {
            GeneralSettings.setNewLandscapesNotificationPending(true);
            Analytics2.logEvent("new_landscapes_notif_pending", null);
        }

        // The next check time moves to now plus NEW_LANDSCAPES_CHECK_INTERVAL_MS whether or not
        // anything new was found, and scheduleNewLandscapesCheck in CheckShowcaseVersionWorker
        // compares against it.
        GeneralSettings.setNewLandscapesCheckGmt(TimeFormat.currentGmtMillis() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
    }

    /**
     * Load showcase from the local database
     */
    public void loadShowcase() {
        ThreadChecks.check();
        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        // The read is requested here, and its completion comes back through readListener and
        // onShowcaseRead to finishWhenLoaded.
        repo.readShowcaseDatabase();
        repo.onReadShowcaseFinished.add(readListener);
    }

    private void onShowcaseRead(Task task) {
        finishWhenLoaded();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        Logger.i("CheckNewLandscapesWorker", "startWork");
        // The completer reaches startCheck through runWork; the object runWork returns only labels
        // the future in its toString output.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture((completer) -> {
            return CheckNewLandscapesWorker.this.runWork(completer);
        });
        // The listener runs on HandlerExecutor after the future completes or is cancelled, and
        // only cancellation is acted on.
        future.addListener(()-> {
            CheckNewLandscapesWorker.this.onFutureDone(future);
        }, HandlerExecutor.Companion.getInstance());
        return future;
    }

    private Object runWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The check is posted through YoHost rather than run inside the resolver, so startWork
        // hands back the pending future at once.
        YoHost.getInstance().post(()-> CheckNewLandscapesWorker.this.startCheck(completer));
        return this;
    }
}
