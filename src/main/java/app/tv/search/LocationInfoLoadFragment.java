/*
 * Shows a loading screen while location info for locationId is downloaded, then leaves. onCreate
 * sets a loading title and adds a spinner fragment; onStart stops the host model and starts a
 * LocationInfoDownloadTask whose finish listener removes the spinner and keeps the result in
 * locationInfo. A cancelled task only detaches the listener, an error swaps in a network error
 * screen with a Retry button, and success calls finishAndRemove. finishAndRemove dispatches
 * signals with null, so the result is read only from locationInfo, then removes this fragment and
 * pops the back stack. locationId and locationName must be set before the fragment starts.
 */
package app.tv.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.ErrorSupportFragment;

import app.common.DebugFlags;
import app.common.Log2;
import app.host.YoHost;
import app.locale.Localizer;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.Signal;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.ServerLocationInfoRequest;

public class LocationInfoLoadFragment extends ErrorSupportFragment {

    private LoadingFragment loadingFragment;
    public LocationInfo locationInfo;
    private LocationInfoDownloadTask locationTask;
    public String locationId;
    public Signal signals = new Signal<>();
    /**
     * Set by finishAndRemove; stops onStop from running the teardown a second time.
     */
    private boolean cancelled;
    int retryCount = 0;
    public String locationName;

    /**
     * Sets cancelled before removing itself so a later onStop does not re-enter this method.
     */
    private void finishAndRemove() {
        cancelled = true;
        final Task task = locationTask;
        // If the finish listener runs after this cancel, it sees isCancelled and only detaches
        // itself.
        if (task != null && task.isRunning()) {
            task.cancel();
        }
        signals.dispatch(null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStack();
    }

    private EventListener taskFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent task = (TaskEvent) event;
            // The spinner is removed before the outcome is checked, so it is gone on every path,
            // including the error screen.
            getParentFragmentManager().beginTransaction().remove(loadingFragment).commit();
            // locationInfo is taken even when the task was cancelled or failed.
            locationInfo = locationTask.getInfo();
            if (locationTask.isCancelled()) {
                locationTask.onFinishSignal.remove(this);
                locationTask = null;
                return;
            }

            RsError error = locationTask.getError();
            if (error != null) {
                // The event's default handling is prevented and its error handler is given to the
                // Retry button; the listener and task are kept on this path, unlike the other two.
                task.preventDefault();
                showError(task.getErrorHandler(), error);
                return;
            }

            locationTask.onFinishSignal.remove(this);
            locationTask = null;
            finishAndRemove();
        }
    };

    private void onRetry(TaskEvent.ErrorHandler finish, View view) {
        // Puts the loading title back before handing control to the error handler with both flags
        // true.
        setTitle(loadingTitle());
        finish.handle(true, true);
    }

    /**
     * The message is always the translated "Network error" and the title is the location name; e
     * is not shown.
     */
    private void showError(TaskEvent.ErrorHandler finish, Exception e) {
        setTitle(locationName);
        setImageDrawable(getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(Localizer.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(Localizer.translate("Retry"));
        setButtonClickListener(view -> onRetry(finish, view));
    }

    /**
     * E.g. locationName "Oslo" gives "Oslo - Loading...", with "Loading" translated first.
     */
    private String loadingTitle() {
        return locationName + " - " + Localizer.translate("Loading") + "...";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(loadingTitle());

        loadingFragment = new LoadingFragment();
        // The spinner goes into the search_fragment container of the activity's fragment manager.
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.search_fragment, loadingFragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A second start while a task is held throws, so a task must be finished and nulled before
        // onStart runs again.
        if (locationTask != null) {
            throw new RuntimeException("myInfoLoadTask is not null");
        }
        // A missing id throws in debug builds; otherwise it is reported with a stack trace and the
        // screen closes at once.
        if (locationId == null) {
            if (DebugFlags.isDebug) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugFlags.reportError("LocationInfoLoadFragment.doStart(), locationId=null", Log2.stackTrace());
            finishAndRemove();
            return;
        }
        // The host model is stopped before the download begins.
        YoHost.getInstance().getModel().stop();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationInfoLoadFragment";
        locationTask = new LocationInfoDownloadTask(request);
        locationTask.onFinishSignal.add(taskFinishListener);
        locationTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving early tears down and cancels a running task; after a normal finish, cancelled is
        // already true.
        if (!cancelled) {
            finishAndRemove();
        }
    }

    /**
     * Spinner shown during the load; the dimension sizes and centering apply only inside a
     * FrameLayout, otherwise the ProgressBar keeps its default layout.
     */
    public static class LoadingFragment extends androidx.fragment.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View progress = new ProgressBar(container.getContext());
            if (container instanceof FrameLayout) {
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.spinner_width);
                int height = res.getDimensionPixelSize(R.dimen.spinner_height);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                progress.setLayoutParams(params);
            }
            return progress;
        }
    }
}
