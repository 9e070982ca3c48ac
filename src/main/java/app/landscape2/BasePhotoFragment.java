/*
 * Base fragment for the editor steps hosted in SkyEraserActivity: it gets photo data from the host
 * activity, shows progress, and shows fading notifications inside the layout. onViewCreated either
 * requests photo data, with progress shown until the reply reaches onPhotoDataLoaded, or posts
 * onViewReady to pass on a photo the activity already holds. Saving goes through the
 * activity-scoped PhotoViewModel: requestLandscapeSave asks for the write-storage permission
 * unless SAF storage is enabled, then calls saveLandscape. The view model reports back through
 * single callbacks that subscribe() and onResume() register again. A successful save writes flags
 * into the activity's BooleanStorage and calls onEditingDone.
 */
package app.landscape2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.editor.SystemUiUtils;
import app.globals.AppServices;
import app.globals.SafStorage;
import app.landscape.importer.LandscapeMigrationController;
import app.menu.ActivityResultController;
import callbacks.WidgetConfigCallbacks;
import app.data.result.PermissionDialogResult;
import app.locale.Localizer;
import app.log.Logger;
import navigation.BackNavigationListener;
import permission.ui.StoragePermissionWizard;
import photo.PhotoData;
import rs.lib.mp.event.EventListener;
import kotlin.Unit;
import toast.ToastUtil;
import viewmodel.PhotoViewModel;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.TransientNotification;

import java.util.Objects;

public abstract class BasePhotoFragment extends Fragment {
    protected final String tag;
    private LandscapeMigrationController dataListener;
    /**
     * Kept in a field so that subscribe() and the removals in onHiddenChanged and onDestroy all
     * pass the same listener instance.
     */
    private EventListener<Boolean> stateListener = this::onProgressStateChanged;
    /**
     * Taken from the host in onAttach and may be null, in which case showProgress falls back to a
     * ProgressDialog.
     */
    private ProgressView progressView;
    private Handler handler;
    private View toastView;
    private boolean finishOnExit;
    /**
     * Time of the last showToast, set to 0 by hideToast; HideToastTask compares against it so that
     * a delayed hide affects only the toast it was scheduled for.
     */
    private long toastShownTime;
    private boolean saveOnExit;
    private boolean restored;
    private PhotoViewModel viewModel;
    /**
     * Kotlin function adapters handed to the view model's callback setters; each one returns null
     * in place of Unit.
     */
    private final kotlin.jvm.functions.Function0<Unit> retryAction = () -> {
        retryPhotoLoad();
        return null;
    };
    private final kotlin.jvm.functions.Function1<PermissionDialogResult, Unit> errorHandler = (error) -> {
        onErrorEvent(error);
        return null;
    };
    private final kotlin.jvm.functions.Function1<Boolean, Unit> landscapeUpdateHandler = (updated) -> {
        onLandscapeUpdated(updated);
        return null;
    };
    private ActivityResultController resultDispatcher;
    private final StoragePermissionWizard photoRequester;
    private ProgressDialog progressDialog;
    /**
     * The single outstanding runtime permission request: a newer request replaces it, and it is
     * cleared only once a matching result has been delivered.
     */
    private PendingPermissionRequest pendingPermission;
    private boolean landscapeUpdated;

    public BasePhotoFragment(String tag) {
        this.tag = tag;
        // The controller takes 11, the same value requestStoragePermission uses as its request
        // code; photoRequester shares this controller.
        this.resultDispatcher = new ActivityResultController(11);
        this.photoRequester = new StoragePermissionWizard(this, resultDispatcher);
    }

    private class HideToastTask implements Runnable {
        private long _time;

        private HideToastTask(long time) {
            this._time = time;
        }

        public void run() {
            // Example: a toast shown at t=1000 schedules a task carrying 1000; if a new toast is
            // shown at t=1500, or hideToast sets the time to 0, the task finds a mismatch and
            // leaves the current toast alone.
            if (BasePhotoFragment.this.toastShownTime != _time) return;
            if (toastView != null) hideToast();
        }
    }

    private class PendingPermissionRequest {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PendingPermissionRequest (int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }

    }

    public interface PermissionCallback {
        void onResult (boolean granted);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SkyEraserActivity, otherwise attaching throws ClassCastException.
        SkyEraserActivity activity = (SkyEraserActivity)requireActivity();
        this.progressView = activity.getProgressView();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag, "onCreate: state=%s", savedInstanceState);
        // Scoped to the activity, so every step shown in it shares one PhotoViewModel and its
        // callbacks.
        viewModel = new ViewModelProvider(requireActivity()).get(PhotoViewModel.class);
        subscribe();
        // The no-argument Handler binds to the calling thread's looper; onCreate runs on the main
        // thread, so posted toast hides and onViewReady run there.
        handler = new Handler();
        // это работа с aргументами, которые пришли во фрагмент
        Bundle arguments = getArguments();
        if (arguments != null) {
            saveOnExit = arguments.getBoolean(EditorConstants.ARG_SAVE_ON_EXIT, false);
            finishOnExit = arguments.getBoolean(EditorConstants.ARG_FINISH_ON_EXIT, false);
        }
        // True only when the state was written by onSaveInstanceState, which always stores
        // EXTRA_RESTORED as true.
        restored = savedInstanceState != null && savedInstanceState.getBoolean(EditorConstants.EXTRA_RESTORED, false);
        dataListener =  new LandscapeMigrationController();
        // показываем или скрываем прогресс по событию контроллера
        dataListener.onProgressVisibilityChanged = (dialog) -> {
            onLoadingChanged(dialog);
            return null;
        };

    }

    protected void recycleResources() {
        Logger.debug(tag, "recycle");
    }

    public void onDestroyView() {
        Logger.debug(tag, "onDestroyView");
        // Hiding progress here keeps the activity's progress view or the dialog from staying up
        // after this step's view is gone.
        recycleResources();
        hideProgress();
        super.onDestroyView();
    }

    public void onDestroy() {
        Logger.debug(tag, "onDestroy");
        // Teardown drops pending activity results, cancels any running migration and detaches the
        // progress listener; dataListener is null afterwards.
        resultDispatcher.clear();
        dataListener.cancelMigration();
        dataListener = null;
        viewModel.progressVisibilityEvent.remove(this.stateListener);
        super.onDestroy();
    }

    public void onStart() {
        super.onStart();
        Logger.info(tag, "onStart");
        updateToolbarTitle();
    }

    public void onResume() {
        super.onResume();
        Logger.info(tag, "onResume");
        // The step shown takes back the view model's single callbacks, which a step opened over it and
        // since closed (back) had taken in its subscribe().
        viewModel.setOnToast(errorHandler);
        viewModel.setOnLandscapeSaved(landscapeUpdateHandler);
        viewModel.setOnSaveRequested(retryAction);
    }

    public void onStop() {
        Logger.info(tag, "onStop");
        super.onStop();
    }

    /**
     * called when the fragment becomes visible or hidden
     */
    public void onHiddenChanged(boolean hidden) {
        Logger.debug(tag, "onHiddenChanged: hidden=%s", Boolean.valueOf(hidden));
        super.onHiddenChanged(hidden);
        // When hidden, only the progress listener is removed; the single callbacks stay with this
        // step until another step's subscribe() or onResume() takes them.
        if (hidden) {
            viewModel.progressVisibilityEvent.remove(this.stateListener);
            return;
        }
        // Shown again: the listener is re-added and the callbacks are taken back before the title
        // is refreshed.
        subscribe();
        updateToolbarTitle();
    }

    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean(EditorConstants.EXTRA_RESTORED, true);
    }

    public void applyImmersiveMode(boolean add) {
        // Does nothing for steps whose isImmersive() returns false.
        if (isImmersive()) {
            ViewGroup decorView =  (ViewGroup) getActivity().getWindow().getDecorView();
            SystemUiUtils.setImmersive(getActivity(), decorView, add, false);
        }
    }

    /**
     * Show/hide system controls for the activity.
     */
    protected boolean isImmersive() {
        return false;
    }

    @TargetApi(23)
    public void requestPermission (PermissionCallback callback, String permission, int requestCode) {
        // Below API 23 permissions are granted at install time, so the callback gets true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        // Stored before the request so that onRequestPermissionsResult can match the permission
        // and the request code.
        pendingPermission = new PendingPermissionRequest(requestCode, callback, permission);
        requestPermissions(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result is delivered only when a request is pending, the result lists its permission
        // and the code matches; any other result is ignored and the pending request stays in
        // place.
        if (pendingPermission == null) return;
        if (!kotlin.collections.ArraysKt.contains(permissions, pendingPermission.permission)) return;
        if (pendingPermission.requestCode == requestCode) {
            // Only the first result is read, because requestPermission always asks for exactly one
            // permission.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermission.callback.onResult(granted);
            pendingPermission = null;
        }
    }

    /**
     * Getting a valid collect data holder object
     */
    public synchronized WidgetConfigCallbacks getDataHolder() {
        // The catch rethrows with the host's class name so a host that doesn't implement the
        // interface is named in the failure.
        Activity activity = getActivity();
        try {
            return (WidgetConfigCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName() + " must implement SkyEraserDataHolder");
        }
    }

    public BooleanStorage getParamsHolder() {
        // Returns null for a host that doesn't implement BooleanStorage.
        if (getActivity() instanceof BooleanStorage) {
                return (BooleanStorage) getActivity();
            }
        return null;
        }

    /**
     *  requests photo data from the data holder,
     *  onPhotoDataLoaded() is called when the request is finished
     */
    public void requestPhotoData (int forceReload) {
        Logger.info(tag, "requestPhotoData");
        // Progress is shown before the request; the holder's reply goes through
        // onPhotoRequestFinished to onPhotoDataLoaded, whose base version hides it, so an override
        // that skips super leaves progress shown.
        showProgress();
        getDataHolder().requestPhotoData(forceReload, getPhotoRequestType(), (photoData) -> onPhotoRequestFinished(photoData));
    }

    public abstract boolean getPhotoRequestType();

    /**
     * called when the new photo data was loaded successfully
     */
    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger.info(tag, "onPhotoDataLoaded");
        hideProgress();
    }

    /**
     * Bit of the code for toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(toolbar);

        // The toolbar's navigation icon performs back navigation in the activity.
        toolbar.setNavigationOnClickListener(new BackNavigationListener(getActivity()));

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        // Makes onCreateOptionsMenu run so the forward menu is inflated.
        setHasOptionsMenu(true);
    }

    protected abstract String getTitle();

    protected void updateToolbarTitle() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Returns silently while detached or before setupToolbar has installed an action bar.
        if ((activity == null) || (activity.getSupportActionBar() == null)) return;
        activity.getSupportActionBar().setTitle(getTitle());
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    /**
     * Called immediately after onCreateView().
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresData = requiresPhotoData();
        Logger.info(tag, "onViewCreated: requiresPhotoData=%b", Boolean.valueOf(requiresData));
        // Example: if the activity already holds a valid photo with an image, no request is made
        // and onViewReady is posted, so it runs after onViewCreated returns and the toolbar is set
        // up; otherwise the photo is requested with forceReload 0.
        if (requiresData)
            requestInitialPhotoData();
        else handler.post(this::onViewReady);

        // Passes isImmersive() either way, whereas applyImmersiveMode does nothing when it is
        // false.
        SystemUiUtils.setImmersive(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), isImmersive(), false);
        setupToolbar();
    }

    // мы проверяем готовность слоя, что бы запустить работу редактора
    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        // Data is needed when there is none, when it is marked invalid, or when it has no image.
        return photoData == null || photoData.isInvalid() || photoData.getImage() == null;
    }

    protected PhotoData getPhotoData(){
        Activity activity = getActivity();
        if (activity != null && activity instanceof WidgetConfigCallbacks){
            // получаем данные фона
            return ((WidgetConfigCallbacks)activity).getSettings();
        }
        return null;
    }

    public final void requestInitialPhotoData() {
        requestPhotoData(0);
    }

    private void onPhotoRequestFinished(PhotoData photoData) {
        Logger.info(tag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    /**
     * handles the result of the storage permission request
     * @param reload - data should be reloaded after permission received
     * @param granted - whether the permission was granted
     */
    private void onPermissionResult(boolean reload, boolean granted) {
        // Denied shows a dialog whose Retry asks again; granted goes on to clearProgress, which
        // starts the save.
        if (!granted) {
            showPermissionDialog(reload);
        } else {
            clearProgress(reload);
        }
    }

    private void clearProgress(boolean reload) {
        viewModel.saveLandscape();
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * requests storage permission
     * @param reload - data should be reloaded after permission received
     */
    private void requestStoragePermission(boolean reload) {
        // Uses request code 11, the same value the result controller was built with.
        requestPermission((granted) -> {
            onPermissionResult(reload, granted);
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);

    }

    /**
     * Starts saving the landscape, asking for the storage permission first where it is needed.
     */
    protected void requestLandscapeSave(boolean reload) {
        // With SAF storage enabled no runtime permission is asked; onRetryRequested calls
        // saveLandscape on either of its branches.
        if (SafStorage.isEnabled()) {
            onRetryRequested(reload);
            return;
        }
        requestStoragePermission(reload);
    }


    public void showPermissionDialog(boolean reload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = Localizer.translate(Localizer.translate("New landscape"));
        builder.setMessage(Localizer.translate("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true).setTitle(title)
                .setNegativeButton(Localizer.translate("Cancel"), (dialog, which) -> {
                    BasePhotoFragment.onCancelPermission(dialog, which);
                })
                .setPositiveButton(Localizer.translate("Retry"), (dialog, which) -> {
                    retryPermission(reload, dialog, which);
                });
        AlertDialog permissionWarning = builder.create();
        permissionWarning.show();
    }

    private static void onCancelPermission(DialogInterface dialog, int which) {
    }

    private void retryPermission(boolean reload, DialogInterface dialog, int which) {
        requestStoragePermission(reload);
    }

    protected void showHint (ViewGroup parent, String hint) {
        showToast(parent, hint, false, -1);
    }

    protected void showHintFor (ViewGroup parent, String hint, long duration) {
        showToast(parent, hint, false, duration);
    }

    protected void showToast (ViewGroup toastContainer, String message, boolean hide, long duration) {
        Logger.debug(tag, "showHint: message=%s", message);
        TransientNotification notification;
        // Any toast still shown starts its fade-out first.
        if (toastView != null) hideToast();
        Activity activity = getActivity();
        if (activity == null) return;

        // The container's first child is reused as the notification when present (an earlier
        // hideToast leaves it INVISIBLE there); otherwise one is inflated and added.
        if (toastContainer.getChildCount() == 0) {
            LayoutInflater activityInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notification = (TransientNotification) activityInflater.inflate(R.layout.view_transient_notification, toastContainer, false);
            toastContainer.addView(notification);
        } else {
            notification = (TransientNotification) toastContainer.getChildAt(0);
        }

        TextView messageView = (TextView)notification.findViewById(R.id.message);
        messageView.setText(message);

        toastView = notification;
        // Fades in over 500 ms at a linear rate.
        Animation animation = AnimationUtils.loadAnimation(notification.getContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());

        final TransientNotification transientView = notification;
        AnimationListener animationListener = new AnimationListener() {

            public void onAnimationEnd(Animation arg0) {
                transientView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation arg0) {
            }

            public void onAnimationStart(Animation arg0) {
                // hide picks the dark background and false the grey one; showHint and showHintFor
                // always pass false.
                if (hide) {
                    transientView.applyDarkBackground();
                } else {
                    transientView.applyGreyBackground();
                }
            }
        };
        animation.setAnimationListener(animationListener);
        notification.startAnimation(animation);
        toastShownTime = System.currentTimeMillis();
        // With a zero or negative duration (showHint passes -1) the toast stays until hideToast or
        // the next showToast; showHintFor(parent, text, 3000) posts HideToastTask(now) to run 3000
        // ms later.
        if (duration > 0) handler.postDelayed(new HideToastTask(toastShownTime), duration);
    }

    protected void hideToast() {
        // Zeroing the time makes any HideToastTask still queued do nothing.
        toastShownTime = 0;
        if (toastView != null) {
            Logger.debug(tag, "hideToast");
            final View view = toastView;
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
            animation.setDuration(500);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new AnimationListener() {
                public void onAnimationEnd(Animation arg0) {
                    // INVISIBLE rather than GONE; the view stays in its container for reuse by the
                    // next showToast.
                    view.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation arg0) {
                }
            });
            view.startAnimation(animation);
            // Cleared at once, while the fade-out carries on with the local copy of the view.
            toastView = null;
        }
    }

    protected boolean isToastShowing() {
        // Reflects the activity's progress view, not toastView.
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    protected void showProgressDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The dialog is created and shown only once; further calls while it exists do nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(Localizer.translate("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    protected void showProgressView() {
        if (progressView == null) return;
        progressView.setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar)progressView.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        TextView progressText = (TextView)progressView.findViewById(R.id.progress_text);
        progressText.setText(Localizer.translate("Please wait..."));
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) return;
        progressDialog.cancel();
        progressDialog = null;
    }

    protected void hideProgressView() {
        if (progressView == null) return;
        progressView.setVisibility(View.GONE);
    }

    protected void showProgress() {
        Logger.info(tag, "showProgress");
        // The activity's progress view is preferred; the dialog is used only when there is none.
        if (progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    protected void hideProgress() {
        Logger.info(tag, "hideProgress");
        // Hides the view and also dismisses any dialog, whichever of the two showProgress used.
        if (progressView != null) hideProgressView();
        dismissProgressDialog();
    }

    protected void subscribe() {
        // The progress event takes listeners through add, while the three setters each hold a
        // single callback, so the last step to subscribe receives them.
        viewModel.progressVisibilityEvent.add(stateListener);
        viewModel.setOnToast(errorHandler);
        viewModel.setOnLandscapeSaved(landscapeUpdateHandler);
        viewModel.setOnSaveRequested(retryAction);
    }

    private void onProgressStateChanged(Boolean dialog) {
        if (dialog) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private void onViewReady() {
        loadCurrentPhotoData();
    }

    /**
     * Passes the already loaded photo data on, if there is any.
     */
    private void loadCurrentPhotoData() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }

    }

    private Unit onErrorEvent(PermissionDialogResult error) {
        // Shows a system Toast whose length follows the result's dismissible flag through
        // ToastUtil.
        showError(error);
        return null;
    }

    private Unit retryPhotoLoad() {
        onRetryRequested(true);
        return null;
    }

    private void onRetryRequested(boolean reload) {
        // Both branches end in viewModel.saveLandscape, directly or through clearProgress.
        if (AppServices.landscapeStorage.isInitialized()) {
            clearProgress(reload);
        } else {
            viewModel.saveLandscape();
        }
    }

    private Unit onLandscapeUpdated(Boolean updated) {
        // After a successful save, the host's BooleanStorage records that the landscape was
        // updated and whether it is new; then this step is marked updated and onEditingDone runs.
        if (updated) {
            getParamsHolder().setBoolean(EditorConstants.PARAM_LANDSCAPE_UPDATED, true);
            if (viewModel != null) {
                getParamsHolder().setBoolean(EditorConstants.PARAM_NEW_LANDSCAPE, viewModel.landscapeState.isNew());
            }
            setLandscapeUpdated(true);
            onEditingDone();
        }
        return null;
    }

    public static void showMemoryError(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(Localizer.translate("Not enough memory.") + "\n" + Localizer.translate("Editing is not available."));
        builder.setCancelable(false);
        // OK only dismisses the dialog.
        builder.setPositiveButton("OK", (dialog, arg1) -> {
            BasePhotoFragment.onDialogOk(dialog, arg1);
        });
        builder.show();
    }

    /**
     * edit process done.
     */
    protected void onEditingDone() {
        hideProgress();
    }

    private void showError(PermissionDialogResult error) {
        Toast.makeText(getActivity(), error.getMessage(),
            ToastUtil.INSTANCE.getDuration(error.getDismissible())).show();
    }

    private static void onDialogOk(DialogInterface dialog, int which) {
    }

    private void onLoadingChanged(Boolean dialog) {
        // Called by the migration controller's progress-visibility callback set in onCreate.
        updateProgress(dialog);
    }

    private void updateProgress(boolean visible) {
        if (visible) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    protected void setLandscapeUpdated (boolean updated) {
        landscapeUpdated = updated;
    }

    protected boolean shouldSaveOnExit() {
        return saveOnExit;
    }

    protected boolean shouldFinishOnExit() {
        return finishOnExit;
    }

    protected LandscapeInfo getLandscapeInfo() {
        LandscapeInfo info = getPhotoData().getLandscapeInfo();
        // Throws NullPointerException when the photo data has no landscape info.
        Objects.requireNonNull(info);
        return info;
    }

    public Handler getHandler() {
        return handler;
    }

    protected SkyEraserActivity getSkyEraserActivity() {
        return (SkyEraserActivity)getActivity();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the shared controller, which the storage permission
        // wizard also uses.
        resultDispatcher.onActivityResult(requestCode, resultCode, data, null);
    }

    public boolean handleBack() {
        // Back is consumed while the progress view is visible; a pending view-model request is
        // cancelled, but false still lets back go on.
        if (isToastShowing()) {
            return true;
        }
        if (viewModel.hasPendingRequest()) {
            viewModel.cancelPendingRequest();
            return false;
        }
        return false;
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    protected PhotoViewModel getViewModel() {
        return viewModel;
    }

    public boolean isRestored() {
        return restored;
    }

    // The editor steps' calls (app/landscape2), in the forms they make them.

    /** Saves the landscape, asking for the storage permission first where it is needed. */
    protected void loadWithPermission(boolean reload) {
        requestLandscapeSave(reload);
    }

    /** Whether the step edits the landscape (a rotation step only previews it). */
    protected boolean isEditable() {
        return true;
    }

    protected String getLogTag() {
        return tag;
    }

    protected WidgetConfigCallbacks getSkyEraserDataHolder() {
        return getDataHolder();
    }

}
