package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.GlThreadController;
import rs.lib.mp.thread.ThreadControllerRegistry;

/**
 * A unit of work with a start/cancel/finish lifecycle, reported through signals and one finish
 * callback. It runs on the thread controller of the thread that created it, unless one is set.
 */
public class Task {
    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onProgressSignal = new Signal<>();
    public final Signal<TaskEvent> onLabelChangeSignal = new Signal<>();
    /**
     * The app time of the last start(), 0 before the first.
     */
    public long startMs;
    public final Signal<TaskEvent> onErrorSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;
    private Function1<TaskEvent, Unit> onFinishCallbackFun;

    private String name;
    private String label;
    private GlThreadController threadController = ThreadControllerRegistry.getCurrentController();
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean initializing;
    private boolean cancellable = true;
    private boolean restartAllowed;
    private boolean manual;
    private boolean userCanRetryAfterError = true;
    private RsError error;
    private TaskEvent errorEvent;
    private long units;
    private long totalUnits;

    public interface Callback {
        void onFinish(TaskEvent event);
    }

    /**
     * A finish callback of a load task.
     */
    public interface LoadTaskListener extends Callback {
    }

    /**
     * A finish callback.
     */
    public interface FinishListener extends Callback {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        onLabelChangeSignal.dispatch(new TaskEvent(this, TaskEvent.PROGRESS));
    }

    public GlThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(GlThreadController threadController) {
        this.threadController = threadController;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Lets a task that finished report itself as cancelled, as a group whose child was cancelled.
     */
    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Finished, neither cancelled nor failed.
     */
    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    /**
     * True while doInit runs, before the task's doStart.
     */
    public boolean isInitializing() {
        return initializing;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean getCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /** A task that allows restart may be started again while it runs; it then starts over. */
    public void setRestartAllowed(boolean restartAllowed) {
        this.restartAllowed = restartAllowed;
    }

    public boolean getManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean getUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public boolean isUserCanRetryAfterError() {
        return getUserCanRetryAfterError();
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    /**
     * The event that errorFinish dispatched, while the error stands.
     */
    public TaskEvent getErrorEvent() {
        return errorEvent;
    }

    public long getUnits() {
        return units;
    }

    public long getTotalUnits() {
        return totalUnits;
    }

    public void setOnFinishCallbackFun(Function1<TaskEvent, Unit> f) {
        onFinishCallbackFun = f;
        onFinishCallback = f == null ? null : f::invoke;
    }

    /**
     * The function last set as the finish callback, if the callback was set as a function.
     */
    public Function1<TaskEvent, Unit> getOnFinishCallbackFun() {
        return onFinishCallbackFun;
    }

    /**
     * Runs f with this task once it has finished: at once when it has finished already.
     */
    public void runWhenFinished(Function1<Task, Unit> f) {
        if (finished) {
            f.invoke(this);
            return;
        }
        onFinishSignal.once(new EventListener<TaskEvent>() {
            @Override
            public void onEvent(TaskEvent event) {
                f.invoke(Task.this);
            }
        });
    }

    public void start() {
        if (running && !restartAllowed) {
            throw new IllegalStateException("Task is already running, task=" + this);
        }
        started = true;
        startMs = app.common.App.currentTimeMillis();
        running = true;
        finished = false;
        cancelled = false;
        error = null;
        errorEvent = null;
        onStartSignal.dispatch(new TaskEvent(this, TaskEvent.START));
        initializing = true;
        try {
            doInit();
        } finally {
            initializing = false;
        }
        // doInit may have finished the task already, e.g. with an error
        if (!running) return;
        doStart();
    }

    /**
     * Cancelling a task that never started still finishes it, so its waiters are released.
     */
    public void cancel() {
        if (finished || cancelled || !cancellable) return;
        cancelled = true;
        if (running) {
            doCancel();
            // doCancel may have finished the task already
            if (!running) return;
        }
        finish();
    }

    public void done() {
        if (!running) return;
        finish();
    }

    public void errorFinish(RsError error) {
        if (!running) return;
        this.error = error;
        errorEvent = new TaskEvent(this, TaskEvent.ERROR);
        onErrorSignal.dispatch(errorEvent);
        finish();
    }

    /**
     * Passes on another task's error: this task finishes with the error of the event's task.
     */
    public void retranslateOnError(TaskEvent e) {
        errorFinish(e.getTask().getError());
    }

    /**
     * Finishes the way another, finished task did: with its error, cancelled, or done.
     */
    protected void finishAs(Task task) {
        if (!running) return;
        if (task.getError() != null) {
            errorFinish(task.getError());
        } else if (task.isCancelled()) {
            cancel();
        } else {
            done();
        }
    }

    /**
     * errorFinish from any thread: it is run on the task's thread controller.
     */
    public void errorFinishThreadSafe(RsError error) {
        GlThreadController controller = threadController;
        if (controller == null || controller.isOwnerThread()) {
            errorFinish(error);
            return;
        }
        controller.post(() -> {
            errorFinish(error);
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs a finished task again after an error, through doRetry.
     */
    public void retry(boolean manual) {
        if (running || error == null) return;
        error = null;
        errorEvent = null;
        running = true;
        finished = false;
        cancelled = false;
        doRetry(manual);
    }

    public void progress(long units, long totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        onProgressSignal.dispatch(new TaskEvent(this, TaskEvent.PROGRESS));
    }

    public void progress(int units, int totalUnits) {
        progress((long) units, (long) totalUnits);
    }

    public void dispose() {
        if (disposed) return;
        if (running) cancel();
        disposed = true;
        doDispose();
    }

    private void finish() {
        running = false;
        finished = true;
        TaskEvent event = new TaskEvent(this, TaskEvent.FINISH);
        doFinish(event);
        doFinish();
        Callback callback = onFinishCallback;
        if (callback != null) callback.onFinish(event);
        onFinishSignal.dispatch(event);
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean manual) {
        doStart();
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doFinish() {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getName() + ", name=" + name;
    }
}
