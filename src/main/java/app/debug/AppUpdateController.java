/*
 * Drives in-app updates through an UpdateManager: it requests update info, starts the store's
 * update flow, watches the download status and offers a restart. There are two entry paths.
 * attachInfoCallback checks quietly and starts a flow of type 1 when availability is 3.
 * startUpdateSession starts a flow of the caller's type when availability is 2 and reports
 * rejections through an UpdateSessionCallback. startUpdateFlow records updateType and updateInfo
 * and subscribes to the status signal, and the flow's activity result must then be passed to
 * onUpdateComplete, which clears that state. Neither path starts a flow when the store is Huawei.
 */
package app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoModelHelper;

import app.diagnostics.Analytics2;
import app.host.YoHost;

import appupdate.UpdateInfo;
import appupdate.UpdateInfoTask;
import appupdate.UpdateManager;

import app.locale.Localizer;

import app.log.Logger;

public class AppUpdateController {

    private MainFragment host;
    /**
     * -1 means no flow is in progress; it is reset to -1 when a flow finishes or status 5 arrives.
     */
    private int updateType = -1;
    private UpdateInfo updateInfo;

    private UpdateSessionCallback sessionCallback;
    /**
     * Handles status codes from the update manager. On 5 it fails any pending session and clears
     * the flow state, on 11 it shows the restart snackbar, and on 20 it unsubscribes itself.
     */
    private EventListener<Integer> listener = new EventListener<Integer>() {

        @Override
        public void onEvent(Integer integer) {
            int downloadStatus = integer;
            if (downloadStatus == 5) {
                if (sessionCallback != null) {
                    sessionCallback.onError(new RsError("error", Localizer.get("Error")));
                }
                sessionCallback = null;
                updateType = -1;
                updateInfo = null;
            }
            if (downloadStatus == 11) {
                showRestartSnackbar();
            }
            if (downloadStatus == 20) {
                updateManager.getStatusSignal().removeListener(listener);
            }
        }
    };
    private final UpdateManager updateManager;

    public AppUpdateController(MainFragment host) {
        Logger.info("AppUpdateController()");
        this.host = host;
        // The manager comes from the host's repository factory and is disposed together with this
        // controller.
        updateManager = YoHost.getInstance().locationRepositoryFactory.getUpdateManager();
    }

    private void onInfoTask(UpdateInfoTask infoTask, TaskEvent task) {
        // A failed info request is dropped without any callback.
        if (!infoTask.isSuccess()) {
            return;
        }

        if (YoModel.store == Store.HUAWEI) {
            return;
        }

        UpdateInfo updateInfo = infoTask.getInfo();
        int downloadStatus = updateInfo.getInstallStatus();
        // Status 11 shows the same restart snackbar that the status listener shows.
        if (downloadStatus == 11) {
            showRestartSnackbar();
        }
        // Only availability 3 starts a flow here, and it always uses update type 1.
        if (updateInfo.getAvailability() == 3) {
            startUpdateFlow(updateInfo, 1);
        }
    }

    /**
     * The update whose flow was started; null before that and after it completed.
     */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    private static void openStorePage(MainFragment host, View v) {
        YoModelHelper.openStoreRatePage(host.requireActivity());
    }

    /**
     * Static, so it needs no controller instance; it shows a dialog whose Update button opens the
     * store page.
     */
    public static void showUpdateDialog(MainFragment host) {
        String title = Localizer.get("Download new version!");
        String message = Localizer.get("You need to update YoWindow");
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
        builder
            .setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setPositiveButton(Localizer.get("Update"), null);

        // Overrides the earlier setCancelable(true), so back presses and outside taps do not close
        // the dialog.
        builder.setCancelable(false);
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
        // The listener is set on the button after show(), which replaces the dialog's own click
        // handling, so tapping Update opens the store and leaves the dialog up.
        mAlertDialog
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(
                (v) -> openStorePage(host, v)
            );
    }

    private void showRestartSnackbar() {
        Snackbar snackbar = Snackbar.make(host.getActivity().findViewById(R.id.coordinatorLayout),
                Localizer.get("YoWindow update has just been downloaded."),
                Snackbar.LENGTH_INDEFINITE);
        // The Restart action calls completeUpdate. A NullPointerException while adding the action
        // or showing the bar is logged instead of thrown.
        try {
            snackbar.setAction(Localizer.get("Restart").toUpperCase(), (View v) -> onRestartClicked(v));
            snackbar.show();
        } catch (NullPointerException e) {
            Logger.error(e);
        }
    }

    private void startUpdateFlow(UpdateInfo updateInfo, int updateType) {
        Logger.info("AppUpdateController.startUpdateFlow(), updateType=" + updateType);
        Analytics2.logEvent("app_update_start_flow", null);

        // Stored so that onUpdateComplete can restart the same flow after a cancel.
        this.updateType = updateType;
        this.updateInfo = updateInfo;

        FragmentActivity activity = host.getActivity();
        updateManager.getStatusSignal().addListener(listener);
        Logger.info("Before startUpdateFlowForResult()");
        // Request code 18 identifies this flow's activity result.
        updateManager.startUpdateFlow(updateInfo, updateType, activity, 18);
    }

    public void dispose() {
        Logger.info("AppUpdateController.dispose()");
        // host is cleared here, so methods that reach host.getActivity() must not run after
        // dispose.
        host = null;
        updateManager.dispose();
    }

    void attachInfoCallback() {
        UpdateInfoTask infoTask = updateManager.createInfoTask();
        infoTask.onFinishCallback = (TaskEvent task) -> onInfoTask(infoTask, task);
        infoTask.start();
    }

    void onUpdateComplete(int resultCode) {
        Logger.info("AppUpdateController.onUpdateComplete()");

        FragmentActivity activity = host.getActivity();
        updateManager.onUpdateFlowFinished();

        // Local copies keep the values for the retry below, since the fields are reset first.
        int updateType = this.updateType;
        UpdateInfo updateInfo = this.updateInfo;
        this.updateType = -1;
        this.updateInfo = null;
        if (sessionCallback != null) {
            sessionCallback.onError(new RsError("error", Localizer.get("Error")));
        }
        sessionCallback = null;

        // Success returns early and skips the error toast that every other result code shows.
        if (resultCode == Activity.RESULT_OK) {
            Logger.info("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Analytics2.logEvent("app_update_success", null);
            return;
        } else if (resultCode == 1) {
            Logger.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Analytics2.logEvent("app_update_failed", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("Activity.RESULT_CANCELED");
            Analytics2.logEvent("app_update_cancelled", null);
            // A cancelled flow of type 1 is started again at once with the same info.
            if (updateType == 1) {
                startUpdateFlow(updateInfo, updateType);
            }
        } else {
            Logger.info("Unexpected resultCode=" + resultCode);
        }
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    /**
     * The callback is stored before the info request runs. It receives onError when availability
     * is not 2 or the type is not allowed, and it is cleared after that.
     */
    public void startUpdateSession(int updateType, UpdateSessionCallback callback) {
        Logger.info("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        sessionCallback = callback;

        Store store = YoModel.store;
        Store huaweiStore = Store.HUAWEI;
        UpdateInfoTask infoTask = updateManager.createInfoTask();
        infoTask.onFinishCallback = new Task.Callback() {

            @Override
            public void onFinish(TaskEvent task) {
                if (!infoTask.isSuccess()) {
                    return;
                }
                UpdateInfo updateInfo = infoTask.getInfo();
                if (updateInfo.getAvailability() != 2) {
                    Logger.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + updateInfo.getAvailability());
                    sessionCallback.onError(new RsError("error", Localizer.get("Error")));
                    sessionCallback = null;
                    return;
                }
                if (!updateInfo.isUpdateTypeAllowed(updateType)) {
                    Logger.warning("Update type is not allowed, updateType=" + updateType);
                    sessionCallback.onError(new RsError("error", Localizer.get("Error")));
                    sessionCallback = null;
                    return;
                }

                // On Huawei the checks still run, but no flow is started and the callback stays
                // set.
                if (YoModel.store != Store.HUAWEI) {
                    startUpdateFlow(updateInfo, updateType);
                }
            }

        };

        infoTask.start();
    }


    private void onRestartClicked(View v) {
        updateManager.completeUpdate();
    }

    public interface UpdateSessionCallback {
        void onError(RsError error);
    }
}
